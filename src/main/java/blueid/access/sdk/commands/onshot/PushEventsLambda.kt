package blueid.access.sdk.commands.onshot

import blueid.access.sdk.pb.BlueCore.BlueOssAccessEventsResult
import blueid.access.sdk.services.TimberSentryLogger
import blueid.access.sdk.services.bluetooth.BlueDevice

class PushEventsLambda(
    private val command: BlueTryAccessDeviceCommand,
    private val session: BlueDevice,
    private val eventsResult: BlueOssAccessEventsResult
) {
    /**
     * Push failures are logged and swallowed, so the caller never sees them. The logger must be a
     * TimberSentryLogger, or the cast inside the catch throws.
     */
    suspend operator fun invoke() {
        try {
            command.pushEvents(session, eventsResult.eventsList)
        } catch (t: Throwable) {
            (command.sdkService.logger as TimberSentryLogger).error(
                BlueTryAccessDeviceCommand.TAG,
                "Failed to push events",
                t
            )
        }
    }
}
