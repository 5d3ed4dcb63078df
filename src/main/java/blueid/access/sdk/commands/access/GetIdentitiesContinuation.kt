/*
 * Holds the resumed result and step label for a suspended BlueAccessGetIdentitiesCommand.run.
 * invokeSuspend calls run again with this object after setting the sign bit of the label.
 */
package blueid.access.sdk.commands.access

import kotlin.coroutines.Continuation

internal class GetIdentitiesContinuation(
    private val command: BlueAccessGetIdentitiesCommand,
    completion: Continuation<Any?>?,
) {
    var result: Any? = null
    var label: Int = 0

    suspend fun invokeSuspend(value: Result<Any?>): Any? {
        result = value
        label = label or Int.MIN_VALUE
        return command.run(null, null, null, this)
    }
}
