/*
 * Lock-open state whose title and message replace the defaults.
 */
package blueid.access.sdk.ui

internal data class SuccessState(
    val title: String,
    val message: String
) : LockOpenState() {

    override fun toString() = "Success(title=$title, message=$message)"
}
