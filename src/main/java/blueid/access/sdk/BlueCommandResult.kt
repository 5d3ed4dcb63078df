/*
 * Immutable pair of a command's result data and the name of its message type.
 */
package blueid.access.sdk

data class BlueCommandResult(
    val data: Any?,
    val messageTypeName: String?
)
