/*
 * Shows a success message in the NFC status view, and does nothing if showDialog has not yet set
 * it.
 */
package blueid.access.sdk.ui

internal class SetMessageStateAction(
    private val owner: NfcTransponderDialog,
    private val message: String,
) : () -> Unit {
    override fun invoke() {
        val t = owner.state
        if (t != null) {
            t.state = NfcSuccessState(message)
            t.updateViews()
        }
    }
}
