/*
 * Runtime exception for timed-out operations, with a default message.
 */
package blueid.access.sdk.utils

class TimeoutException(msg: String = "Timeout while executing operation") : RuntimeException(msg)
