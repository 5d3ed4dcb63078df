/*
 * Success state of the NFC dialog, printed as Success(message=…).
 */
package blueid.access.sdk.ui

data class NfcSuccessState(val message: String) : NfcState() {
    override fun toString(): String = "Success(message=$message)"
}
