/*
 * A callback that hands each invocation on to the view model's onDismiss.
 */
package blueid.access.sdk.ui

internal class ModalDismissAction(
    private val viewModel: BlueStepProgressModalViewModel
) : () -> Unit {
    override fun invoke() { viewModel.onDismiss() }
}
