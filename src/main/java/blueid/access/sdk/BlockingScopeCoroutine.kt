package blueid.access.sdk

import kotlin.jvm.internal.Ref

/**
 * Calls the [block] with the element of the captured reference.
 */
class BlockingScopeCoroutine(
    private val block: suspend (Any?) -> Any?,
    private val ref: Ref.ObjectRef<Any?>,
) {
    /**
     * ref.element is read when run is called, not when the object is constructed.
     */
    suspend fun run(): Any? = block(ref.element)
}
