package blueid.access.sdk.data

/**
 * Client-side error that carries an SdkError2 cause with a numeric code.
 */
data class Client(val clientError: SdkError2, val code: Int, val msg: String? = null) : SdkError()

typealias ClientFailure = Client
