/*
 * Checks that the identity is stored and that the scanner knows the device. It then runs a
 * firmware update for that address on the service dispatcher and returns whatever the updater
 * yields.
 */
package blueid.access.sdk.commands.access

import blueid.access.sdk.core.BlueError
import blueid.access.sdk.pb.BlueCore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

internal class PrepareFirmwareUpdate(
    private val owner: BlueUpdateAccessDeviceFirmwareCommand,
    private val identityId: String,
    private val deviceAddress: String,
    private val testMode: Boolean?
){

    suspend operator fun invoke(coroutineScope: CoroutineScope): Any {
        val service = owner.sdkService
        val identity = service.appDatabase.identityRepository().findById(identityId) ?: throw BlueError(
            BlueCore.BlueReturnCode.SdkCredentialNotFound
        )

        // The found device is discarded, so this lookup only makes the call fail early with
        // SdkDeviceNotFound.
        service.scannerService.getBlueDevice(deviceAddress) ?: throw BlueError(
            BlueCore.BlueReturnCode.SdkDeviceNotFound)

        val updater = FirmwareUpdater(owner.context, service)
        return withContext(service.dispatcher) {
            updater.update(identity, deviceAddress, testMode)
        }
    }
}
