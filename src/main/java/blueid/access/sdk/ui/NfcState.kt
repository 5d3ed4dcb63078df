package blueid.access.sdk.ui

abstract class NfcState

object WaitingState2 : NfcState()
