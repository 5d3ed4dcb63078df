package blueid.access.sdk.ui

import blueid.access.sdk.utils.DialogUtils

/**
 * Closes the controller's open-lock dialog, if one is shown.
 */
internal class DismissDialogAction(
    private val controller: LockOpenController
) : () -> Unit {
    override fun invoke() {
        controller.dialog?.let { DialogUtils.dismissSafely(it) }
    }
}
