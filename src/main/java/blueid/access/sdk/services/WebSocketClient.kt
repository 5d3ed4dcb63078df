/*
 * A KioskSocketClient whose url is set from the constructor when it is created.
 */
package blueid.access.sdk.services

internal class WebSocketClient(
    url: String,
    logger: ServiceBridge
) : KioskSocketClient(logger) {
    init {
        super.url = url
    }
}
