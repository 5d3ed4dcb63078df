/*
 * Firmware download step of the update task. It reads the result stored by the CheckLatestFirmware
 * step, shows a download label with the chosen version, and downloads the file from the test or
 * production URL.
 */
package blueid.access.sdk.commands.access

import blueid.access.sdk.core.BlueError
import blueid.access.sdk.data.BlueTaskContext
import blueid.access.sdk.data.BlueTaskResult
import blueid.access.sdk.data.BlueTaskResultStore
import blueid.access.sdk.data.DefaultBlueTaskResultStore
import blueid.access.sdk.network.dto.BlueLatestFirmwareResult
import blueid.access.sdk.pb.BlueCore
import blueid.access.sdk.utils.instance

internal class FirmwareDownloadLambda constructor(
    private val outer: FirmwareUpdater,
    private val testMode: Boolean?,
) : suspend (BlueTaskContext, BlueTaskResultStore) -> Any? {

    override suspend fun invoke(state: BlueTaskContext, dataScope: BlueTaskResultStore): Any? {
        // Both casts assume the store is the default implementation and that CheckLatestFirmware
        // has already stored its result.
        val latestFirmware = (dataScope as DefaultBlueTaskResultStore)
            .getResult(FirmwareOperation.CheckLatestFirmware) as BlueLatestFirmwareResult

        val fwLabelFlow = state.labelFlow
        val fwLabelMessage = instance.dfuDownloadLatestFWLabel
        val fwVersionStr = outer.getFirmwareVersion(latestFirmware, testMode)
        val fwLabelMessageWithFirmwareVersion = "$fwLabelMessage ($fwVersionStr)"
        fwLabelFlow.value = fwLabelMessageWithFirmwareVersion

        // Only testMode == true picks the test URL. False and null both pick production, and a
        // missing URL fails with SdkInvalidFirmwareURL.
        val firmwareURL = (if (testMode == true) latestFirmware.test?.url else latestFirmware.production?.url)
            ?: throw BlueError(BlueCore.BlueReturnCode.SdkInvalidFirmwareURL)

        return BlueTaskResult.result(outer.downloadLatestFirmware(firmwareURL))
    }
}
