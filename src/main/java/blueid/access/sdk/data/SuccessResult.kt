/*
 * Success branch of ResultBase; toResult wraps ApiResponse.Success data in it.
 */
package blueid.access.sdk.data

data class SuccessResult<out T>(val value: T) : ResultBase<T>() {
    override fun toString(): String = "Success(value=$value)"
}
