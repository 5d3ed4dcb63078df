/*
 * Sets the dialog's state holder to connected idle and redraws it, if a holder exists.
 */
package blueid.access.sdk.ui

class ResetToIdleAction(
    private val viewModel: NfcTransponderDialog
) : () -> Unit {
    override fun invoke() {
        viewModel.state?.let { state ->
            state.state = IdleState.CONNECTED
            state.updateViews()
        }
    }
}
