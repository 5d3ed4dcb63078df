package blueid.access.sdk.data

/**
 * value is the response body and may be null.
 */
data class SuccessResult(val value: Any?) : ResultBase() {
    override fun toString(): String = "Success(value=$value)"
}
