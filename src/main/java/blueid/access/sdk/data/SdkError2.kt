package blueid.access.sdk.data

/**
 * Kind of a 4xx failure, carried by ClientFailure; the Java *State classes extend it too.
 */
abstract class ClientErrorKind {

    /** Payload was received but could not be parsed. */
    data class ParseFailure(
        val cause: Throwable,
        val payload: String? = null,
    ) : ClientErrorKind()

    /** Request was refused as unauthorized. */
    data class Unauthorized(
        val message: String? = null,
    ) : ClientErrorKind()

    /** Any other error, with an optional code and name. */
    data class Other(
        val code: Int?,
        val name: String?,
    ) : ClientErrorKind()


}

typealias UnauthorizedError = ClientErrorKind.Unauthorized

typealias OtherError = ClientErrorKind.Other
