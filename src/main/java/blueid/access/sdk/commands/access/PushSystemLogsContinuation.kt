/*
 * Stores a result and label, then re-enters the owner's run with itself as last argument.
 */
package blueid.access.sdk.commands.access

import kotlin.coroutines.Continuation

internal class PushSystemLogsContinuation(private val owner: BlueAccessSynchronizeDeviceCommand, continuation: Continuation<Any?>?) {
    var result: Any? = null
    var label: Int = 0
    suspend fun invokeSuspend(result: Any?): Any? {
        // Marks the continuation as resumed and re-enters pushSystemLogs
        this.result = result;
        // Sets only the top bit and keeps the lower bits, so label 2 stays readable.
        this.label = this.label or Int.MIN_VALUE;
        return owner.run(null, null, null, this)
    }
}
