/*
 * Wraps any Throwable as an SdkError, also named ThrowableFailure.
 */
package blueid.access.sdk.data

data class Other(val throwable: Throwable) : SdkError()

typealias ThrowableFailure = Other
