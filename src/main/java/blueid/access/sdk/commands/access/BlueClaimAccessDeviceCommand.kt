/*
 * Claims an access device for a stored identity and unclaims it again if the claim throws.
 * claimWithDevice first requires the device to be known to the scanner service, then runs
 * claimAccessDevice on the SDK dispatcher and expects a BlueSystemStatus back. The internal
 * helpers each cover one stage: registering the claim with the backend, synchronizing the mobile
 * identity, restarting the device and clearing its logs, and synchronizing the device.
 */
package blueid.access.sdk.commands.access

import blueid.access.sdk.BlueAccessCommand
import blueid.access.sdk.BlueTerminal
import blueid.access.sdk.commands.access.sync.BlueAccessSynchronizeMobileIdentityCommand
import blueid.access.sdk.commands.terminal.BlueClearEventLogCommand
import blueid.access.sdk.commands.terminal.BlueClearSystemLogCommand
import blueid.access.sdk.core.BlueError
import blueid.access.sdk.core.RestartAction
import blueid.access.sdk.data.BlueEventType
import blueid.access.sdk.data.successResultOtherWiseThrow
import blueid.access.sdk.network.dto.BlueClaimAccessDeviceRequest
import blueid.access.sdk.pb.BlueCore.BlueReturnCode
import blueid.access.sdk.pb.BlueSDK
import blueid.access.sdk.pb.BlueSystem
import blueid.access.sdk.SendOptionalMessageCommand
import blueid.access.sdk.services.BlueEventListenerManager
import blueid.access.sdk.services.SocketServices
import blueid.access.sdk.services.bluetooth.BlueDeviceManager
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * Claims a BlueID access device. If claiming fails, the device is unclaimed again.
 */
class BlueClaimAccessDeviceCommand(
    sdkService: SocketServices,
) : BlueAccessCommand(sdkService) {
    override suspend fun run(
        identityId: Any?,
        deviceId: Any?,
        label: Any?,
        syncFlag: Any?,
    ): Any {
        // true is given to parseArgument as the fallback value for the sync flag.
        val syncProperties: Boolean = parseArgument(syncFlag, true)

        return claimWithDevice(parseArgument(identityId), parseArgument(deviceId), parseArgument(label), syncProperties)
    }

    /**
     * A device missing from the scanner service fails with InvalidState before any claim work or
     * unclaim happens.
     */
    suspend fun claimWithDevice(
        identityId: String,
        deviceId: String,
        label: String,
        syncProperties: Boolean?,
    ): BlueSystem.BlueSystemStatus {
        // get device
        sdkService.scannerService.getBlueDevice(deviceId)
            ?: throw BlueError(code = BlueReturnCode.InvalidState, message = "Device not connected")

        // Every Throwable is caught, including a ClassCastException from the cast below. The
        // original error becomes the cause of the rethrown BlueError.
        try {
            return withContext(sdkService.dispatcher) {
                claimAccessDevice(identityId, deviceId, label, syncProperties) as BlueSystem.BlueSystemStatus
            }
        } catch (error: Throwable) {
            // If the unclaim itself throws, that error propagates instead. The code below is
            // reached only when the unclaim returned. It runs even when the claim was cancelled.
            withContext(NonCancellable) { BlueUnclaimAccessDeviceCommand(sdkService).run(identityId, deviceId) }
            throw BlueError(BlueReturnCode.SdkClaimDeviceFailedAutoUnclaimSuccess, error)
        }
    }

    internal suspend fun claimDevice(
        identityId: String,
        deviceId: String,
        label: String,
    ): Any? {
        // The identity must exist in the local database. Without it the call fails with
        // SdkCredentialNotFound before any token or network request.
        val identity =
            sdkService.database.accessIdentityDao().findById(identityId)
                ?: throw BlueError(BlueReturnCode.SdkCredentialNotFound)
        // The JWT comes from the stored identity and authorizes the claim request below.
        val token = sdkService.authIdentityService.fetchValidJwt(identity)

        // A non-success API result is turned into a thrown error by successResultOtherWiseThrow.
        return sdkService.apiService
            .claimAccessDevice(BlueClaimAccessDeviceRequest(deviceId, label), token)
            .successResultOtherWiseThrow()
    }

    internal suspend fun syncIdentity(identityId: String) {
        BlueAccessSynchronizeMobileIdentityCommand(sdkService).run(identityId)
    }

    internal suspend fun resetToDeviceDefaults(
        identityId: String,
        deviceId: String,
    ) {
        val command = RestartAction.instance
        // The restart is sent through the terminal using the restart action's own name and
        // timeout.
        BlueTerminal.runTerminal(deviceId, command.timeout, SendOptionalMessageCommand(identityId, command.name, null))

        // wait for the device before clearing its logs
        BlueDeviceManager.waitForDeviceAvailability(deviceId)

        // Both log clears run only after waitForDeviceAvailability returns. The event log is
        // cleared before the system log.
        BlueClearEventLogCommand.run(identityId, deviceId)
        BlueClearSystemLogCommand.run(identityId, deviceId)
    }

    internal suspend fun syncDevice(
        identityId: String,
        deviceId: String,
        syncProperties: Boolean?,
    ): BlueSDK.BlueSystemStatusExt {
        // The trailing true is a fixed flag passed to the synchronize command.
        val status =
            BlueAccessSynchronizeDeviceCommand(sdkService)
                .run(identityId, deviceId, syncProperties, true)

        // The AccessDeviceClaimed event fires only after synchronization returns. If
        // synchronization throws, no listener is notified.
        BlueEventListenerManager.blueFireListeners(BlueEventType.AccessDeviceClaimed)

        return status
    }

    private suspend fun unClaimDevice(
        identityId: String,
        deviceId: String,
    ) {
        BlueUnclaimAccessDeviceCommand(sdkService).run(identityId, deviceId)
    }
}
