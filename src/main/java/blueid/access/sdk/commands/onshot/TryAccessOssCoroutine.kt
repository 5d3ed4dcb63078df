/*
 * Runs one OSS access attempt for a command as a suspend function. It looks up the scanned
 * peripheral whose name equals deviceId and fails with SdkDeviceNotFound if there is none.
 * Otherwise it delegates to the command's tryOssAccess.
 */
package blueid.access.sdk.commands.onshot

import blueid.access.sdk.core.BlueError
import blueid.access.sdk.pb.BlueCore.BlueAccessType
import blueid.access.sdk.pb.BlueCore.BlueOssAccessResult
import blueid.access.sdk.pb.BlueCore.BlueReturnCode
import blueid.access.sdk.services.BluetoothScannerService

import kotlinx.coroutines.CoroutineScope

internal class TryAccessOssCoroutine(
    private val command: BlueTryAccessDeviceCommand,
    private val deviceId: String,
    private val identityId: String,
    private val accessType: BlueAccessType?,
) : suspend (CoroutineScope) -> BlueOssAccessResult {

    override suspend fun invoke(scope: CoroutineScope): BlueOssAccessResult {
        val bluetoothScanner: BluetoothScannerService = command.sdkService.scannerService
        val device = bluetoothScanner.getScannedPeripheralByName(deviceId)?.device
            ?: throw BlueError(
                BlueReturnCode.SdkDeviceNotFound,
                "Device [$deviceId] not found for TryAccessDeviceCommand"
            )
        try {
            return command.tryOssAccess(identityId, device, accessType)
        } catch (ex: Throwable) {
            // Every throwable, cancellation included, is first shown as a failed model and then
            // rethrown, so the caller still receives it.
            showFailure(ex)
            throw ex
        }
    }

    private fun showFailure(ex: Throwable) {
        // When the message is null, the text joins the exception's toString with its class name.
        command.showFailedModel("Exception: ${ex.message ?: "$ex${ex.javaClass.name} Error"} ")
    }
}
