package blueid.access.sdk.commands.access

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class PushSystemLogsContinuation(private val owner: BlueAccessSynchronizeDeviceCommand, continuation: Continuation<Any?>?) : ContinuationImpl(continuation) {
    var result: Any? = null
    var label: Int = 0
    override fun invokeSuspend(result: Any?): Any? {
        // Marks the continuation as resumed and re-enters pushSystemLogs
        this.result = result;
        // OR-ing in the sign bit keeps the state number in the lower bits. pushSystemLogs then
        // gets only this continuation, with null for every other argument.
        this.label = this.label or Int.MIN_VALUE;
        return owner.pushSystemLogs(null, null, null, null, this)
    }
}
