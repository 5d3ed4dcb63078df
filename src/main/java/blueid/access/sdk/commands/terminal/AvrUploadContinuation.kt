/*
 * Connects a coroutine continuation to the terminal request pipeline for an AVR upload. run() has
 * the command build the requests and fails with InvalidState when there are none. Otherwise it
 * starts them with a 60 second timeout, with FinishAvrUpdateCoroutine resuming the same
 * continuation and UpdateProgressListener reporting progress. Any throwable raised while preparing
 * or starting the upload resumes the continuation with that exception.
 */
package blueid.access.sdk.commands.terminal

import blueid.access.sdk.BlueTerminal
import blueid.access.sdk.core.BlueError
import blueid.access.sdk.pb.BlueCore
import blueid.access.sdk.pb.BlueSystem
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resumeWithException

class AvrUploadContinuation(
    private val command: BlueUpdateAccessDeviceAVRCommand,
    private val identityId: String,
    private val deviceId: String,
    private val payload: ByteArray,
    private val avrInfo: BlueSystem.BlueSystemAVRInfo,
    private val continuation: CancellableContinuation<Result<Unit>>
) {

    suspend fun run() {
        try {
            val commands = command.prepareAVRCommands(identityId, deviceId, payload, avrInfo)

            if (commands.isEmpty()) {
                continuation.resumeWithException(
                    BlueError(BlueCore.BlueReturnCode.InvalidState, "No AVR data to upload")
                )
                // Returning here keeps the terminal run from starting after the continuation has
                // already been resumed.
                return
            }

            BlueTerminal.runTerminalRequests(
                identityId = identityId,
                deviceId = deviceId,
                terminalRequests = commands,
                terminalCompletion = FinishAvrUpdateCoroutine(command, identityId, deviceId, continuation),
                timeout = 60.0,
                progress = UpdateProgressListener(command)
            )
        } catch (e: Throwable) {
            continuation.resumeWithException(e)
        }
    }
}
