package blueid.access.sdk.data

/**
 * successResultOtherWiseThrow casts error to SdkError, so it must hold one.
 */
data class ErrorResult(val error: Any?) : ResultBase() {
    override fun toString(): String = "Error(error=$error)"
}
