package blueid.access.sdk.data

/**
 * Why a backend call failed, as ApiResponseMapper reports it in an ErrorResult.
 */
sealed class SdkError

/** A 5xx reply, with its kind, HTTP code and the server's message. */
data class ServerError(val serverError: ServerErrorKind, val code: Int, val msg: String? = null) : SdkError()

/** The backend could not be reached. */
data object NetworkError : SdkError()

