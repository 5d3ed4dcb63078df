package blueid.access.sdk.ui

data class SuccessState2(val message: String) : NfcState() {
    override fun toString(): String = "Success(message=$message)"
}
