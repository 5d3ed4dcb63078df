/*
 * Keeps the saved values and step counter of a suspended BlueClaimAccessDeviceCommand.run.
 * invokeSuspend stores the resumed result, sets the sign bit of state and calls run again, passing
 * itself.
 */
package blueid.access.sdk.commands.access

import kotlin.coroutines.Continuation

class ClaimAccessStepContinuation(
    private val command: BlueClaimAccessDeviceCommand,
    completion: Continuation<Any?>?,
) {
    var isOwner: Boolean? = null
    var deviceId: String? = null
    var objectId: String? = null
    var objectName: String? = null
    var label: Any? = null

    var result: Any? = null
    var state: Int = 0

    suspend fun invokeSuspend(value: Result<Any?>): Any? {
        result = value
        state = state or Int.MIN_VALUE
        return command.run(null, null, null, this)
    }
}
