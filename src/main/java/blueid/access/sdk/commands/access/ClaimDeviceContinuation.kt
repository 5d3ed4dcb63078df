/*
 * Keeps the device and object ids, a previous command and a step label while
 * BlueClaimAccessDeviceCommand.run is suspended. invokeSuspend records the resumed result and
 * re-enters run with this object.
 */
package blueid.access.sdk.commands.access

import kotlin.coroutines.Continuation

class ClaimDeviceContinuation(
    private val command: BlueClaimAccessDeviceCommand,
    completion: Continuation<Any?>?,
) {
    var deviceId: String? = null
    var objectId: String? = null
    var previousCommand: BlueClaimAccessDeviceCommand? = null

    var result: Any? = null
    var label: Int = 0

    suspend fun invokeSuspend(value: Result<Any?>): Any? {
        result = value
        // Sign bit marks the call as a resumption
        label = label or Int.MIN_VALUE
        return command.run(null, null, null, this)
    }
}
