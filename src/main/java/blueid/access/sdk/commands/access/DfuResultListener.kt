/*
 * Bridges Nordic DFU service callbacks into one suspended coroutine. Progress percentages are
 * copied into the owner's current task, and completion, abort or error resumes the waiting
 * continuation and then unregisters this listener from the owner's context.
 */
package blueid.access.sdk.commands.access

import blueid.access.sdk.core.BlueError
import blueid.access.sdk.pb.BlueCore
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter
import no.nordicsemi.android.dfu.DfuServiceListenerHelper

/**
 * DFU Progress Observer to handle progress and completion
 */
internal class DfuResultListener(
    private val owner: FirmwareUpdater,
    private val continuation: Continuation<Unit>
) : DfuProgressListenerAdapter() {
    override fun onProgressChanged(
        deviceAddress: String,
        percent: Int,
        speed: Float,
        avgSpeed: Float,
        currentPart: Int,
        partsTotal: Int
    ) {
        // The integer percent is stored as a Float; when the owner has no current task, the report
        // is dropped.
        owner.currentTask?.let { it.progressFlow.value = percent.toFloat() }
    }

    override fun onDfuCompleted(deviceAddress: String) {
        continuation.resume(Unit)
        DfuServiceListenerHelper.unregisterProgressListener(owner.context, this)
    }

    /**
     * An abort resumes normally, like completion, so the suspended update returns without an
     * exception.
     */
    override fun onDfuAborted(deviceAddress: String) {
        continuation.resume(Unit)
        DfuServiceListenerHelper.unregisterProgressListener(owner.context, this)
    }

    override fun onError(
        deviceAddress: String,
        error: Int,
        errorType: Int,
        message: String?
    ) {
        // The numeric error and errorType are not passed on; only the message travels inside a
        // generic BlueError.
        continuation.resumeWithException(BlueError(BlueCore.BlueReturnCode.Error, message))
        DfuServiceListenerHelper.unregisterProgressListener(owner.context, this)
    }
}
