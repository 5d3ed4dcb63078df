/*
 * Lock-open state carrying the message shown under the access-denied title.
 */
package blueid.access.sdk.ui

internal data class ErrorState(val message: String) : LockOpenState() {

    override fun toString() = "Error(message=$message)"
}
