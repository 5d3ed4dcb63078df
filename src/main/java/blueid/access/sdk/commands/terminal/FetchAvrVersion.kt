/*
 * Opens a 30-second terminal session to the device and sends the AVR info action. The reply is
 * decoded as a length-delimited BlueSystemAVRInfo message, by calling its static
 * parseDelimitedFrom through reflection. The version is then shown on the task's detail flow as
 * major.minor.build, and the decoded message is returned as the task result.
 */
package blueid.access.sdk.commands.terminal

import blueid.access.sdk.BlueTerminal
import blueid.access.sdk.core.AvrInfoAction
import blueid.access.sdk.core.BlueError
import blueid.access.sdk.data.TaskResultFactory
import blueid.access.sdk.data.SealedMarker
import blueid.access.sdk.data.SerialTask
import blueid.access.sdk.pb.BlueCore
import blueid.access.sdk.pb.BlueSystem

internal class FetchAvrVersion(
    private val identityId: String,
    private val deviceId: String
) {
    suspend operator fun invoke(
        viewModel: SerialTask,
        marker: SealedMarker
    ): Any {
        val avrInfo = BlueTerminal.runTerminal(deviceId, timeoutSeconds = 30) {
            // A null reply means the command failed, and it is reported as InvalidState.
            val response = BlueTerminal.sendTerminalCommand(
                it,
                identityId,
                AvrInfoAction.name,
                null
            )
                ?: throw BlueError(
                    BlueCore.BlueReturnCode.InvalidState,
                    " While executing terminal command"
                )

            try {
                // parse the length-delimited message via reflection
                val method = BlueSystem.BlueSystemAVRInfo::class.java.getDeclaredMethod(
                    "parseDelimitedFrom",
                    java.io.InputStream::class.java
                )
                val inputStream = java.io.ByteArrayInputStream(response)
                return@runTerminal method.invoke(
                    null,
                    inputStream
                ) as BlueSystem.BlueSystemAVRInfo
            } catch (e: Throwable) {
                // Decoding errors of any kind are reported as InvalidArguments, without the
                // original cause.
                throw BlueError(
                    BlueCore.BlueReturnCode.InvalidArguments,
                    "Error decoding message"
                )
            }
        }

        // For example, vermaj 3, vermin 1 and buildnr 42 give "3.1.42".
        val humanReadableAvrInfo =
            "${avrInfo.vermaj}.${avrInfo.vermin}.${avrInfo.buildnr}"

        viewModel.detailFlow.value = humanReadableAvrInfo

        // Later steps can read the full decoded message from this result.
        return TaskResultFactory.result(avrInfo)
    }

}
