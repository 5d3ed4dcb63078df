/*
 * Runs the wrapped BlueIsNfcCardConnectedCommand with three null arguments and returns whatever it
 * gives back.
 */
package blueid.access.sdk.commands.onshot

class IsNfcCardConnectedContinuation(private val command: BlueIsNfcCardConnectedCommand) {
    suspend fun invokeSuspend(): Any? {
        return command.run(null, null, null)

    }
}
