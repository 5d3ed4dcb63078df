package blueid.access.sdk.ui

/**
 * The states updateView renders; LoadingState extends it from Java.
 */
internal abstract class LockOpenState

internal object WaitingState : LockOpenState()
