/*
 * Firmware-update step that takes the firmware stream stored by the download step, passes it to
 * the updater's prepareUpdate and wraps what that returns as the step's task result.
 */
package blueid.access.sdk.commands.access

import blueid.access.sdk.data.BlueTaskContext
import blueid.access.sdk.data.BlueTaskResult
import blueid.access.sdk.data.BlueTaskResultStore
import blueid.access.sdk.data.DefaultBlueTaskResultStore

import java.io.InputStream

internal class PrepareUpdateLambda constructor(
    private val outer: FirmwareUpdater,
) : suspend (BlueTaskContext, BlueTaskResultStore) -> Any? {

    /**
     * The context argument is never read; only the stored download feeds the result.
     */
    override suspend fun invoke(context: BlueTaskContext, state: BlueTaskResultStore): Any? {
        // The DownloadLatestFirmware task must have stored an InputStream, or this cast fails.
        val stream = (state as DefaultBlueTaskResultStore)
            .getResult(FirmwareOperation.DownloadLatestFirmware) as InputStream
        return BlueTaskResult.result(outer.prepareUpdate(stream))
    }
}
