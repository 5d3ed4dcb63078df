package blueid.access.sdk.commands.onshot

import blueid.access.sdk.services.bluetooth.BlueDevice

/**
 * Pushes the device system status; failures are only logged.
 */
internal class DeviceStatusUpdater(
    private val command: BlueTryAccessDeviceCommand,
    private val identityId: String,
    private val connection: BlueDevice
) {
    suspend fun run() {
        try {
            // The device id is read from the live connection and reported with the identity that
            // opened it.
            val connectedDeviceId = connection.getDeviceInfo().deviceId
            command.pushDeviceSystemStatus(identityId, connectedDeviceId)
        } catch (e: Throwable) {
            // Any Throwable is logged and not rethrown, so the caller's flow continues.
            command.sdkService.logger.error(BlueTryAccessDeviceCommand.TAG, "Device system status could not be updated", e)
        }
    }
}
