package blueid.access.sdk.data

/**
 * Client-side error that carries a ClientErrorKind cause with a numeric code.
 */
data class ClientFailure(val clientError: ClientErrorKind, val code: Int, val msg: String? = null) : SdkError()
