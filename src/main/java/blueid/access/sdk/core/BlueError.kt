/*
 * Error carrying a return code, an optional message, a cause and an internal message, with the
 * user-facing text built from the return code each time it is read.
 */
package blueid.access.sdk.core

import blueid.access.sdk.pb.BlueCore

open class BlueError @JvmOverloads constructor(
    code: BlueCore.BlueReturnCode,
    message: String? = null,
    override val cause: Throwable? = null,
    val internalMessage: String? = null) : Throwable(cause) {

    val returnCode = code

    /**
     * The caller's message takes priority, and internalMessage fills in when it is null.
     */
    private val localizedMsg = message ?: internalMessage

    constructor(returnCode: BlueCore.BlueReturnCode, cause: Throwable?)
            : this(returnCode, null, cause)

    override val message: String
        get() {
            // Timeout and Disconnected add fixed prefixes, so Timeout with "scan" reads "A timeout
            // has occurred: scan". Other codes fall back to the cause's message and then to the
            // code number.
            return when (returnCode) {
                BlueCore.BlueReturnCode.Timeout -> localizedMsg?.let {
                    "A timeout has occurred: $it"
                } ?: "A timeout has occurred"
                BlueCore.BlueReturnCode.Disconnected -> localizedMsg?.let {
                    "Connection has been disconnected, try once again: $it"
                } ?: "Connection has been disconnected, try once again"
                else -> localizedMsg ?: cause?.message ?: "Error with return code ${returnCode.number}"
            }
        }
}
