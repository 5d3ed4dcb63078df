/*
 * Saves the device and object ids and a step label while BlueClaimAccessDeviceCommand.run is
 * suspended. invokeSuspend stores the result and calls run again with itself.
 */
package blueid.access.sdk.commands.access

import kotlin.coroutines.Continuation

class ResetDefaultsContinuation(
    private val command: BlueClaimAccessDeviceCommand,
    completion: Continuation<Any?>?,
) {
    var deviceId: String? = null
    var objectId: String? = null

    var result: Any? = null
    var label: Int = 0

    suspend fun invokeSuspend(value: Result<Any?>): Any? {
        result = value
        label = label or Int.MIN_VALUE
        return command.run(null, null, null, this)
    }
}
