/*
 * A callback that does nothing when invoked, for any slot that needs a () -> Unit.
 */
package blueid.access.sdk.ui

internal object EmptyAction : () -> Unit {
    override fun invoke() {}
}
