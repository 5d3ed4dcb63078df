/*
 * Dismisses the dialog's dialog through DialogUtils, and does nothing if none is set.
 */
package blueid.access.sdk.ui

import blueid.access.sdk.utils.DialogUtils

class StopSessionAction(
    private val viewModel: NfcTransponderDialog
) : () -> Unit {
    override fun invoke() {
        viewModel.dialog
            ?.let { DialogUtils.dismissSafely(it) }
    }
}
