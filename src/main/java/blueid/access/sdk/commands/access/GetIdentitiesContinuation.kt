package blueid.access.sdk.commands.access

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

/**
 * Saved state for command.run. Each resume re-enters run with null arguments and this
 * continuation.
 */
class GetIdentitiesContinuation(
    private val command: BlueAccessGetIdentitiesCommand,
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {
    var result: Any? = null
    var label: Int = 0

    override fun invokeSuspend(value: Result<Any?>): Any? {
        result = value
        label = label or Int.MIN_VALUE
        return command.run(null, null, null, this)
    }
}
