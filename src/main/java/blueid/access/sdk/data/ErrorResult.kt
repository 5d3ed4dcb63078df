/*
 * Failure branch of ResultBase; being ResultBase<Nothing>, it fits any result type.
 */
package blueid.access.sdk.data

data class ErrorResult(val error: Any?) : ResultBase<Nothing>() {
    override fun toString(): String = "Error(error=$error)"
}
