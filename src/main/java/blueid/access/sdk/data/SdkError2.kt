package blueid.access.sdk.data

/**
 * Closed set of error causes, so a when over it needs no else branch.
 */
sealed class SdkError2 {

    /** Payload was received but could not be parsed. */
    data class ParseFailure(
        val cause: Throwable,
        val payload: String? = null,
    ) : SdkError2()

    /** Request was refused as unauthorized. */
    data class Unauthorized(
        val message: String? = null,
    ) : SdkError2()

    /** Any other error, with an optional code and name. */
    data class Other(
        val code: Int?,
        val name: String?,
    ) : SdkError2()


}

/** The client error kinds as Java classes (BadRequestState, NotFoundState, …) extend them. */
abstract class ClientErrorKind : SdkError2()

typealias UnauthorizedError = SdkError2.Unauthorized

typealias OtherError = SdkError2.Other
