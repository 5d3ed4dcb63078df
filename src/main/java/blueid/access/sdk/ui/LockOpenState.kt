package blueid.access.sdk.ui

/**
 * Sealed, so the when in updateView covers every state without an else.
 */
internal sealed class LockOpenState

internal object WaitingState : LockOpenState()
