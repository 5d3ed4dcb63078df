/*
 * Wraps one deferred call that pushes the events from an access-events result for a device session
 * through BlueTryAccessDeviceCommand. Any failure is logged under that command's TAG.
 */
package blueid.access.sdk.commands.onshot

import blueid.access.sdk.pb.BlueCore.BlueOssAccessEventsResult
import blueid.access.sdk.services.bluetooth.BlueDevice

class PushEventsLambda(
    private val command: BlueTryAccessDeviceCommand,
    private val session: BlueDevice,
    private val eventsResult: BlueOssAccessEventsResult
) {
    /**
     * Push failures are logged and swallowed, so the caller never sees them.
     */
    suspend operator fun invoke() {
        try {
            // The events list is passed on as it is, so an empty result still leads to a push
            // call.
            command.pushEvents(session, eventsResult.eventsList)
        } catch (t: Throwable) {
            command.sdkService.logger.error(
                BlueTryAccessDeviceCommand.TAG,
                "Failed to push events",
                t
            )
        }
    }
}
