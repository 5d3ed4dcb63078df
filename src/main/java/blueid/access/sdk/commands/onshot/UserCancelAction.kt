/*
 * Handles a user cancel: if an NFC dialog is open, it posts a StopSessionAction to the UI thread,
 * then cancels the coroutine context with a user-cancel CancellationException.
 */
package blueid.access.sdk.commands.onshot

import blueid.access.sdk.ui.NfcTransponderDialog
import blueid.access.sdk.ui.StopSessionAction
import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.cancel

class UserCancelAction(private val coroutineContext: CoroutineContext) : (() -> Unit) {
    override operator fun invoke() {
        OssSoNfcCommands.dialog?.let {
            NfcTransponderDialog.runOnUiThread(StopSessionAction(it))
        }
        coroutineContext.cancel(CancellationException("Operation Cancelled By User"))
    }
}
