/*
 * Switches the controller's current view to an error; with no state holder nothing happens.
 */
package blueid.access.sdk.ui

internal class ShowErrorAction(
    private val controller: LockOpenController,
    private val message: String
) : () -> Unit {

    override fun invoke() {
        controller.stateHolder?.run {
            state = ErrorState(message)
            updateView()
        }
    }
}
