/*
 * Asks the device for its status over a terminal session and decodes the reply as a
 * BlueSystemStatus. It then uses the hardware type in that status to find the latest AVR firmware.
 * That firmware's version is compared with the current AVR info, which an earlier task must have
 * stored in the runner under GetCurrentAVRINFO. If the versions match, the current task and every
 * task still READY are marked SKIPPED, and the result is null. Otherwise the latest AVR info
 * becomes the task result.
 */
package blueid.access.sdk.commands.terminal

import blueid.access.sdk.BlueTerminal
import blueid.access.sdk.core.BlueError
import blueid.access.sdk.core.StatusAction
import blueid.access.sdk.data.TaskResultFactory
import blueid.access.sdk.data.SealedMarker
import blueid.access.sdk.data.SerialTask
import blueid.access.sdk.data.SerialTaskRunner
import blueid.access.sdk.data.TaskStatus
import blueid.access.sdk.pb.BlueCore
import blueid.access.sdk.pb.BlueSystem
import blueid.access.sdk.utils.I18nHolder

internal class CheckAvrUpToDate(
    private val identityId: String,
    private val deviceId: String,
    private val command: BlueUpdateAccessDeviceAVRCommand
) {

    suspend operator fun invoke(
        viewModel: SerialTask,
        avrState: SealedMarker
    ): Any {
        // The session on deviceId has a 30-second timeout, and the value the block returns becomes
        // status.
        val status = BlueTerminal.runTerminal(deviceId, timeoutSeconds = 30) {
            // A null reply from the status action is reported as an InvalidState error.
            val response = BlueTerminal.sendTerminalCommand(
                it,
                identityId,
                StatusAction.instance.name,
                null
            )
                ?: throw BlueError(
                    BlueCore.BlueReturnCode.InvalidState,
                    " While executing terminal command"
                )

            try {
                // parse the length-delimited message via reflection
                val method = BlueSystem.BlueSystemStatus::class.java.getDeclaredMethod(
                    "parseDelimitedFrom",
                    java.io.InputStream::class.java
                )
                val inputStream = java.io.ByteArrayInputStream(response)
                return@runTerminal method.invoke(
                    null,
                    inputStream
                ) as BlueSystem.BlueSystemStatus
            } catch (e: Throwable) {
                // Any failure while decoding is reported as InvalidArguments, and the cause is not
                // attached; this covers the method lookup, the parse and the cast.
                throw BlueError(
                    BlueCore.BlueReturnCode.InvalidArguments,
                    "Error decoding message"
                )
            }
        }

        val hardwareType = status.hardwareType.name

        val avrInfo =
            command.sdkService.avrFetchService.findLatestAvr(hardwareType)

        // The cast throws ClassCastException when avrState is not a SerialTaskRunner.
        val marker = avrState as SerialTaskRunner

        val currentAvrInfo =
            marker.getResult(AvrCommand.GetCurrentAVRINFO) as BlueSystem.BlueSystemAVRInfo
        // All three fields must be equal; for example, a device on 2.5.10 against a latest of
        // 2.5.11 differs only in build, so it counts as not up to date.
        val isUpToDate =
            currentAvrInfo.vermaj == avrInfo.major && currentAvrInfo.vermin == avrInfo.minor && currentAvrInfo.buildnr == avrInfo.build
        if (isUpToDate) {
            command.sdkService.logger.info(
                BlueUpdateAccessDeviceAVRCommand.TAG,
                "AVR is already up to date: ${avrInfo.major}.${avrInfo.minor}.${avrInfo.build}"
            )
            viewModel.detailFlow.value = I18nHolder.i18n.avrIsAlreadyUpToDate
            // The running task gets SKIPPED and its onCancel hook is called, and then each task
            // whose status is still READY is also set to SKIPPED.
            marker.currentTask?.statusFlow?.value = TaskStatus.SKIPPED
            marker.currentTask?.onCancel?.invoke()
            marker.tasks.filter { it.statusFlow.value == TaskStatus.READY }
                .forEach { it.statusFlow.value = TaskStatus.SKIPPED }

            return TaskResultFactory.result(null)
        }
        // When the device is out of date, the latest AVR info is the task result.
        return TaskResultFactory.result(avrInfo)
    }
}
