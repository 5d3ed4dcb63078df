/*
 * A function object that rethrows whatever throwable it is given.
 */
package blueid.access.sdk.commands.access

internal object RethrowFunction : (Throwable) -> Nothing {
    override fun invoke(throwable: Throwable): Nothing {
        throw throwable
    }
}
