/*
 * Server error kind for 5xx codes that mapError gives no dedicated kind.
 */
package blueid.access.sdk.data

data class OtherServerError(val code: Int, val name: String?) : ServerErrorKind() {
    override fun toString(): String = "Other(code=$code, name=$name)"
}
