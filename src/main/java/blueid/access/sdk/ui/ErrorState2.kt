package blueid.access.sdk.ui

data class ErrorState2(val message: String) : NfcState() {
    override fun toString(): String = "Error(message=$message)"
}
