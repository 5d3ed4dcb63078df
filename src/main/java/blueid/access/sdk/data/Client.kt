package blueid.access.sdk.data

/**
 * Client-side error that carries a ClientError cause with a numeric code.
 */
data class Client(val clientError: ClientError, val code: Int, val msg: String? = null) : SdkError()

typealias ClientFailure = Client
