package blueid.access.sdk.commands.access

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

/**
 * Saved state for claimDevice between suspensions. Resuming re-enters claimDevice with null
 * arguments and this object, which carries deviceId, objectId and previousCommand.
 */
class ClaimDeviceContinuation(
    private val command: BlueClaimAccessDeviceCommand,
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {
    var deviceId: String? = null
    var objectId: String? = null
    var previousCommand: BlueClaimAccessDeviceCommand? = null

    var result: Any? = null
    var label: Int = 0

    override fun invokeSuspend(value: Result<Any?>): Any? {
        result = value
        // Sign bit marks the call as a resumption
        label = label or Int.MIN_VALUE
        return BlueClaimAccessDeviceCommand.claimDevice(command, null, null, null, this)
    }
}
