package blueid.access.sdk.ui

class ShowErrorAction2(
    private val viewModel: NfcTransponderDialog,
    private val message: String
) : () -> Unit {
    override fun invoke() {
        viewModel.state?.let { state ->
            state.state = ErrorState2(message)
            state.updateViews()
        }
    }
}
