package blueid.access.sdk.data

/**
 * Closed set of error causes, so a when over it needs no else branch.
 */
sealed class ClientError {

    /** Payload was received but could not be parsed. */
    data class ParseFailure(
        val cause: Throwable,
        val payload: String? = null,
    ) : ClientError()

    /** Request was refused as unauthorized. */
    data class Unauthorized(
        val message: String? = null,
    ) : ClientError()

    /** Any other error, with an optional code and name. */
    data class Other(
        val code: Int?,
        val name: String?,
    ) : ClientError()


}

/** The client error kinds as Java classes (BadRequestState, NotFoundState, …) extend them. */
abstract class ClientErrorKind : ClientError()

typealias UnauthorizedError = ClientError.Unauthorized

typealias OtherError = ClientError.Other
