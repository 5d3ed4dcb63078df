/*
 * Cancels the command's coroutine scope, and with it the jobs it holds, using a close message.
 */
package blueid.access.sdk.commands.onshot

import java.util.concurrent.CancellationException

import kotlinx.coroutines.cancel

internal class CancelScopeLambda(
    private val command: BlueTryAccessDeviceCommand
) : () -> Unit {
    override fun invoke() {
        command.coroutineScope.cancel(CancellationException("Model/Operation was closed"))
    }
}
