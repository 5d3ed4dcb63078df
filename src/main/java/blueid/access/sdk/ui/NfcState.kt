package blueid.access.sdk.ui

sealed class NfcState
