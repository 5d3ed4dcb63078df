/*
 * Builds the lock-open view, registers it as the controller's state holder, then shows it in a
 * dialog fragment tagged open_lock.
 */
package blueid.access.sdk.ui

import androidx.appcompat.app.AppCompatActivity
import blueid.access.sdk.utils.DialogUtils
import blueid.access.sdk.utils.LayoutDialogFragment
import net.blueid.access.sdk.R

internal class ShowDialogAction(
    private val controller: LockOpenController,
    private val activity: AppCompatActivity
) : () -> Unit {

    override fun invoke() {

        val view = LockOpenView(activity) {

            // Cancel notifies the controller first, then dismisses whichever dialog the controller
            // holds, on the front activity.
            controller.cancelClicked()

            LockOpenController.runOnFrontActivity {

                controller.dialog?.let { DialogUtils.dismissSafely(it) }
            }
        }

        controller.stateHolder = view

        controller.dialog = LayoutDialogFragment(R.layout.open_lock, view, false)
        controller.dialog?.show(activity.supportFragmentManager, "open_lock")
    }
}
