/*
 * Error state of the NFC dialog, printed as Error(message=…).
 */
package blueid.access.sdk.ui

data class NfcErrorState(val message: String) : NfcState() {
    override fun toString(): String = "Error(message=$message)"
}
