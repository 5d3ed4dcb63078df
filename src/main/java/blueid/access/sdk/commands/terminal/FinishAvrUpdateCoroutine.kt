/*
 * Turns a callback-style result into the outcome of a suspended caller. When invoked, it finishes
 * the AVR update on success and resumes the waiting continuation with either success or an error.
 */
package blueid.access.sdk.commands.terminal

import blueid.access.sdk.core.BlueError
import blueid.access.sdk.pb.BlueCore
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

internal class FinishAvrUpdateCoroutine(
    private val command: BlueUpdateAccessDeviceAVRCommand,
    private val identityId: String,
    private val deviceId: String,
    private val resultContinuation: CancellableContinuation<Result<Unit>>
) : suspend (Result<List<*>>) -> Unit {
    override suspend fun invoke(result: Result<List<*>>) {
        result.onSuccess {
            try {
                command.finishAVRUpdate(identityId, deviceId)
                command.sdkService.logger.info(BlueUpdateAccessDeviceAVRCommand.TAG, "AVR update completed successfully")
                resultContinuation.resume(Result.success(Unit))
            } catch (e: Throwable) {
                resultContinuation.resumeWithException(e)
            }
        }.onFailure { error ->
            command.sdkService.logger.error(BlueUpdateAccessDeviceAVRCommand.TAG, "Error during AVR update: ${error.message}", error)
            // The original error is wrapped in a BlueError with the generic Error return code, and
            // the original stays attached as the cause.
            resultContinuation.resumeWithException(BlueError(BlueCore.BlueReturnCode.Error, "AVR update failed: ${error.message}", error))
        }
    }
}
