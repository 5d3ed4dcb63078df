/*
 * Runs the whole AVR update for one device as six ordered SerialTasks inside a progress sheet. The
 * order matters because later steps read results the runner stored for earlier ones.
 * DownloadAvrStep reads the CheckIfAVRUpdateNeeded result, and UpdateAvrStep reads both
 * GetCurrentAVRINFO and DownloadLatestAVR. Only the UpdateAVR task starts with a progress value,
 * and UpdateProgressListener fills it in while the update runs.
 */
package blueid.access.sdk.commands.terminal

import blueid.access.sdk.data.SerialTask
import blueid.access.sdk.data.SerialTaskRunner
import blueid.access.sdk.ui.showProgressSheet
import blueid.access.sdk.utils.I18nHolder

internal class UpdateAvrFlow(
    private val command: BlueUpdateAccessDeviceAVRCommand,
    private val deviceAddress: String,
    private val identityId: String
) {
    suspend fun run() {
        // The scanner cache for this address is reset before the runner is built, so the reset
        // happens before any task starts.
        command.sdkService.scannerService.resetCache(deviceAddress)
        val i18n = I18nHolder.i18n
        val runner = SerialTaskRunner(
            command.sdkService, listOf(
                SerialTask(
                    AvrCommand.GetAuthenticationToken,
                    i18n.getAuthenticationTokenTaskLabel,
                    handler = LoadMaintenanceIdentity(command, identityId, deviceAddress)::invoke
                ),
                SerialTask(
                    AvrCommand.GetCurrentAVRINFO,
                    i18n.checkCurrentAVR,
                    handler = FetchAvrVersion(identityId, deviceAddress)::invoke
                ),
                SerialTask(
                    AvrCommand.CheckIfAVRUpdateNeeded,
                    i18n.checkIfAVRUpdateNedded,
                    handler = CheckAvrUpToDate(identityId, deviceAddress, command)::invoke
                ),
                SerialTask(
                    AvrCommand.DownloadLatestAVR,
                    i18n.downloadAVR,
                    handler = DownloadAvrStep(command)
                ),
                SerialTask(
                    AvrCommand.UpdateAVR,
                    i18n.updateAVR!!,
                    progress = 0f,
                    handler = UpdateAvrStep(command, identityId, deviceAddress)
                ),
                SerialTask(
                    AvrCommand.WaitRestart,
                    i18n.waitForDeviceToRestartTaskLabel,
                    handler = WaitRestartStep(deviceAddress)
                )
            )
        )
        // The sheet receives the runner together with separate titles for the in-progress, failed
        // and completed states.
        showProgressSheet(
            i18n.dfuInProgressTitle,
            i18n.dfuFailedTitle,
            i18n.dfuCompletedTitle,
            runner,
            false
        )
    }
}
