/*
 * A callback that cancels the coroutine context it was built with each time it is invoked.
 */
package blueid.access.sdk.commands.onshot

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.cancel

class CancelJobAction(private val coroutineContext: CoroutineContext) : (() -> Unit) {
    override operator fun invoke() {
        coroutineContext.cancel()
    }
}
