/*
 * Posted by showTimedMessage: sets the controller's stateHolder to SuccessState, null texts
 * becoming empty, and redraws; without a holder it does nothing.
 */
package blueid.access.sdk.ui

internal class ShowSuccessAction(
    private val owner: LockOpenController,
    private val titleText: String?,
    private val descriptionText: String?
) : () -> Unit {
    override fun invoke() {
        owner.stateHolder?.let { stateManager ->
            stateManager.state = SuccessState(titleText ?: "", descriptionText ?: "")
            stateManager.updateView()
        }
    }
}
