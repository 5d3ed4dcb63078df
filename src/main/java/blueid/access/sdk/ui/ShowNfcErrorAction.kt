/*
 * Puts the dialog's state holder into NfcErrorState with the message and redraws; without a holder
 * it does nothing.
 */
package blueid.access.sdk.ui

class ShowNfcErrorAction(
    private val viewModel: NfcTransponderDialog,
    private val message: String
) : () -> Unit {
    override fun invoke() {
        viewModel.state?.let { state ->
            state.state = NfcErrorState(message)
            state.updateViews()
        }
    }
}
