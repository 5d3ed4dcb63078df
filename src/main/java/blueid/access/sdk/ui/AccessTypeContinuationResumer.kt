/*
 * Lets a suspended coroutine wait for an access-type choice through a plain callback.
 */
package blueid.access.sdk.ui

import blueid.access.sdk.pb.BlueCore.BlueAccessType
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

internal class AccessTypeContinuationResumer(
    private val continuation: CancellableContinuation<BlueAccessType>
) : (BlueAccessType) -> Unit {

    override fun invoke(accessType: BlueAccessType) {
        // Resuming twice throws, so invoke once.
        continuation.resume(accessType)
    }
}
