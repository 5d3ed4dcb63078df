/*
 * Cancel callback for the NFC dialog: it runs the owner's onCancel, then stops the session on the
 * UI thread.
 */
package blueid.access.sdk.ui

internal class NfcDialogCancelAction(
    private val owner: NfcTransponderDialog,
) : () -> Unit {
    override fun invoke() {
        owner.onCancel()
        NfcTransponderDialog.runOnUiThread(StopSessionAction(owner))
    }
}
