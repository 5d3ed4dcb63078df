/*
 * Cancel callback for an NFC operation: if the shared ref holds a dialog when invoked, that
 * dialog's session is stopped on the UI thread, and then the captured coroutine context is
 * cancelled.
 */
package blueid.access.sdk.commands.onshot

import blueid.access.sdk.ui.NfcTransponderDialog
import blueid.access.sdk.ui.StopSessionAction
import kotlinx.coroutines.cancel
import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlin.jvm.internal.Ref

internal class CancelOperationAction(
    private val elementRef: Ref.ObjectRef<NfcTransponderDialog?>,
    private val coroutineContext: CoroutineContext
) : Function0<Unit> {
    /**
     * Stops a shown dialog's session, then cancels the context.
     */
    override fun invoke() {
        elementRef.element?.let { dialog ->
            NfcTransponderDialog.runOnUiThread(StopSessionAction(dialog))
        }
        coroutineContext.cancel(CancellationException("Operation Cancelled By User"))
    }
}
