package blueid.access.sdk

import kotlin.coroutines.CoroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.runBlocking

/**
 * Runs the suspend [block] via [runBlocking] on the given [context].
 */
class RunBlockingTask(
    private val context: CoroutineContext,
    private val block: suspend (Any?) -> Any?,
    private val ref: Ref.ObjectRef<Any?>,
) : () -> Any? {
    /**
     * This blocks the calling thread until block finishes, then returns its value or rethrows its
     * exception.
     */
    override fun invoke(): Any? = runBlocking(context) {
        BlockingScopeCoroutine(block, ref).run()
    }
}
