/*
 * Base of server error kinds, such as OtherServerError, that mapError wraps in ServerError.
 */
package blueid.access.sdk.data

abstract class ServerErrorKind
