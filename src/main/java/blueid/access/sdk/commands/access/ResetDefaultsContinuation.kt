package blueid.access.sdk.commands.access

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

/**
 * Saved state for resetToDeviceDefaults. Resuming re-enters it with null arguments, keeping
 * deviceId and objectId in the fields below.
 */
class ResetDefaultsContinuation(
    private val command: BlueClaimAccessDeviceCommand,
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {
    var deviceId: String? = null
    var objectId: String? = null

    var result: Any? = null
    var label: Int = 0

    override fun invokeSuspend(value: Result<Any?>): Any? {
        result = value
        label = label or Int.MIN_VALUE
        return BlueClaimAccessDeviceCommand.resetToDeviceDefaults(command, null, null, this)
    }
}
