/*
 * Drives the open-lock dialog through the shared dialog and stateHolder fields. awaitAccessType
 * shows the dialog and, when there is a choice, suspends until the resumer handed to
 * SelectingState resumes it. showTimedMessage shows a success message for timeout milliseconds
 * (default 3000, three seconds), then closes the dialog. All UI work goes through
 * runOnFrontActivity.
 */
package blueid.access.sdk.ui

import android.os.Looper
import blueid.access.sdk.Sdk
import blueid.access.sdk.pb.BlueCore
import blueid.access.sdk.utils.LayoutDialogFragment
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine

internal class LockOpenController(
    val cancelClicked: () -> Unit
) {
    var dialog: LayoutDialogFragment? = null
    var stateHolder: LockOpenView? = null

    suspend fun <R> awaitAccessType(
        accessTypes: List<BlueCore.BlueAccessType>?,
        onSelect: suspend (BlueCore.BlueAccessType?) -> R
    ): R {
        Sdk.frontActivity?.let { activity ->
            if (!activity.isFinishing && !activity.isDestroyed) {
                runOnFrontActivity(ShowDialogAction(this, activity))
            }
        }
        // Null, empty or single-entry lists need no choice, so onSelect gets null at once.
        return if (accessTypes == null || accessTypes.size <= 1) {
            onSelect(null)
        } else {
            // Off the main thread, runOnUiThread only posts the show action, so this pause lets it
            // run before stateHolder is read.
            if (!Looper.getMainLooper().isCurrentThread) {
                delay(500)
            }
            val holder = stateHolder
            if (holder != null) {
                val selected = suspendCancellableCoroutine<BlueCore.BlueAccessType> { continuation ->
                    holder.state = SelectingState(accessTypes, AccessTypeContinuationResumer(continuation))
                    holder.updateView()
                }
                onSelect(selected)
            } else {
                onSelect(null)
            }
        }
    }

    suspend fun showTimedMessage(title: String?, message: String?, timeout: Int = 3000) {
        runOnFrontActivity(ShowSuccessAction(this, title, message))
        delay(timeout.toLong())
        runOnFrontActivity(DismissDialogAction(this))
    }

    companion object {
        /**
         * Without a front activity the action is dropped silently.
         */
        fun runOnFrontActivity(action: () -> Unit) {
            Sdk.frontActivity?.runOnUiThread {
                action()
            }
        }
    }
}
