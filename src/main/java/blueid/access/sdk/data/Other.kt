package blueid.access.sdk.data

/**
 * Catch-all that wraps any thrown Throwable as an SdkError.
 */
data class ThrowableFailure(val throwable: Throwable) : SdkError()
