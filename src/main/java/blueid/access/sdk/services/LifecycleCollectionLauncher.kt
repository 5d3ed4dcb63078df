/*
 * Runs a suspending block tied to the activity's STARTED state, or runs it once in the given scope
 * when there is no activity.
 */
package blueid.access.sdk.services

import androidx.activity.ComponentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.CoroutineScope

internal class LifecycleCollectionLauncher(
    private val activity: ComponentActivity?,
    private val block: suspend CoroutineScope.() -> Unit,
) {
    suspend fun launch(scope: CoroutineScope) {
        if (activity != null) {
            // The block is cancelled below STARTED and relaunched on each return to it, and this
            // call suspends until the activity is destroyed.
            activity.repeatOnLifecycle(Lifecycle.State.STARTED, block)
        } else {
            scope.block()
        }
    }
}
