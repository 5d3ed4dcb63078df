/*
 * Unclaims one access device for one identity. It loads the identity, reads the device's status
 * over a terminal connection, refuses if the device's time was set, asks the API service to
 * unclaim the device using the identity's JWT, then sends settings to the device and waits for it
 * to reappear. Listeners get DeviceUnclaimStarted before the device work and DeviceUnclaimFinished
 * only when every step succeeds. Any throwable along the way, including the BlueErrors raised
 * here, is rethrown as SdkClaimDeviceAndAutoUnclaimFailed with the original as its cause.
 */
package blueid.access.sdk.commands.access

import blueid.access.sdk.BlueTerminal
import blueid.access.sdk.SendOptionalMessageCommand
import blueid.access.sdk.core.BlueError
import blueid.access.sdk.core.SdkSettings
import blueid.access.sdk.core.StatusAction
import blueid.access.sdk.data.BlueEventType
import blueid.access.sdk.data.successResultOtherWiseThrow
import blueid.access.sdk.network.dto.BlueUnclaimAccessDeviceRequest
import blueid.access.sdk.pb.BlueCore
import blueid.access.sdk.pb.BlueSystem
import blueid.access.sdk.services.BlueEventListenerManager
import blueid.access.sdk.services.bluetooth.BlueDeviceManager

internal class UnclaimDeviceLambda(
    private val command: BlueUnclaimAccessDeviceCommand,
    private val identityId: String,
    private val deviceId: String
) {
    /**
     * Returns true once the device is unclaimed and reachable again, and false when the backend
     * reports it was not unclaimed; the false path fires no finished event.
     */
    suspend operator fun invoke(): Boolean {
        // Every failure is logged and reported as a failed auto-unclaim
        try {
            // A missing identity throws before any event fires, so listeners see neither a start
            // nor a finish event.
            val identity = command.sdkService.appDatabase.identityDao()
                .findById(identityId)
                ?: throw BlueError(BlueCore.BlueReturnCode.SdkCredentialNotFound)

            BlueEventListenerManager.blueFireListeners(
                BlueEventType.DeviceUnclaimStarted(deviceId)
            )

            // Uses the status action's own timeout and name, and the parse lambda turns the
            // terminal reply into the status read below.
            val deviceStatus: BlueSystem.BlueSystemStatus = BlueTerminal.runTerminal(
                deviceId,
                StatusAction.instance.timeout,
                TerminalStatusParseLambda(identityId, StatusAction.instance.name)::invoke
            )

            // Confirm factory reset state
            if (deviceStatus.settings.timeWasSet) {
                // This error does not leave the method unchanged: the catch below wraps it in the
                // auto-unclaim failure code.
                throw BlueError(
                    BlueCore.BlueReturnCode.InvalidState,
                    BlueError(
                        BlueCore.BlueReturnCode.SdkDeviceFactoryStateRequired,
                        "Cannot unclaim a device that is not in its factory state"
                    )
                )
            }

            val jwt = command.sdkService.authIdentityService.fetchValidJwt(identity)

            val result = command.sdkService.apiService.unclaimAccessDevice(
                BlueUnclaimAccessDeviceRequest(deviceId),
                jwt
            ).successResultOtherWiseThrow()

            if (!result.unclaimed) {
                return false
            }

            // Runs only after the backend confirmed the unclaim, with null passed as the command's
            // third argument.
            BlueTerminal.runTerminal(
                deviceId,
                SdkSettings.timeout,
                SendOptionalMessageCommand(identityId, SdkSettings.name, null)
            )

            // Wait for the device to reappear after setting new device settings
            BlueDeviceManager.waitForDeviceAvailability(deviceId)
        } catch (e: Throwable) {
            command.sdkService.logger.logAndReport("Unclaimed_Device", "Failed to unclaim device", e)
            throw BlueError(
                BlueCore.BlueReturnCode.SdkClaimDeviceAndAutoUnclaimFailed,
                RuntimeException(
                    "Failed to reset device to factory defaults",
                    e
                )
            )
        }

        // Reached only when the try block finished without returning or throwing.
        BlueEventListenerManager.blueFireListeners(
            BlueEventType.DeviceUnclaimFinished(deviceId)
        )
        return true
    }
}
