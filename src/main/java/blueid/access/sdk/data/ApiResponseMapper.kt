/*
 * Converts Sandwich ApiResponse values into the SDK's ResultBase types, and can also unwrap a
 * success or throw. A success passes its data through unchanged. An HTTP error response goes
 * through mapError, which sorts it into client or server failures by status code. An exception
 * becomes ThrowableFailure. successResultOtherWiseThrow is built on toResult, so both entry points
 * classify errors the same way.
 */
package blueid.access.sdk.data

import blueid.access.sdk.core.BlueError
import blueid.access.sdk.pb.BlueCore.BlueReturnCode
import com.skydoves.sandwich.ApiResponse
import com.skydoves.sandwich.StatusCode
import com.skydoves.sandwich.message
import com.skydoves.sandwich.retrofit.statusCode
import org.json.JSONObject
import retrofit2.Response

/**
 * Each ApiResponse case maps to one result. Only Failure.Error goes through mapError, which throws
 * unless its payload is a Retrofit Response.
 */
fun <T> ApiResponse<T>.toResult(): ResultBase<T> =
    when (this) {
        is ApiResponse.Success -> SuccessResult(data)
        is ApiResponse.Failure.Error -> ErrorResult(mapError(this))
        is ApiResponse.Failure.Exception -> ErrorResult(ThrowableFailure(throwable))
    }

fun <T> ApiResponse<T>.successResultOtherWiseThrow(
    code: BlueReturnCode? = BlueReturnCode.SdkFetchDataFailed
): T {
    return when (val result = toResult()) {
        is SuccessResult -> result.value as T
        is ErrorResult -> {
            // The cast expects the held error to be an SdkError, like the values mapError returns.
            val error = (result.error as SdkError)
            // Server text wins where present; otherwise a text is built from the kind and code.
            // For example, a ClientFailure with null msg and code 404 gives text ending in ": HTTP
            // Code: 404".
            val errMsg = when (error) {
                is ClientFailure -> (error.msg ?: "${error.clientError}: HTTP Code: ${error.code}")
                is ServerError -> (error.msg ?: "${error.serverError}: HTTP Code: ${error.code}")
                is NetworkError -> "Network Error"
                is ThrowableFailure -> (error.throwable.message ?: "${error.throwable} Error")
                else -> error.toString()
            }
            // With the default code a failure becomes BlueError(SdkFetchDataFailed, errMsg);
            // passing null explicitly gives a plain RuntimeException with the same text.
            if (code != null) {
                throw BlueError(code, errMsg)
            } else {
                throw RuntimeException(errMsg)
            }
        }
    }
}

/** The same calls for callers that pass the response as an argument. */
object ApiResponseMapper {
    fun <T> toResult(response: ApiResponse<T>): ResultBase<T> = response.toResult()

    /**
     * Uses the default code, so failures surface as BlueError with SdkFetchDataFailed.
     */
    fun <T> successResultOtherWiseThrow(response: ApiResponse<T>): T = response.successResultOtherWiseThrow()
}

fun <T> successResultOtherWiseThrow(response: ApiResponse<T>): T = response.successResultOtherWiseThrow()

// Prefers the "message" field of a JSON error body over the generic failure text.
private fun mapError(err: ApiResponse.Failure.Error): SdkError {
    // Any payload other than a Retrofit Response stops here with IllegalArgumentException instead
    // of yielding an SdkError.
    val response = (err.payload as? Response<*>) ?: throw IllegalArgumentException(
        "You can access the `payload` only for the encapsulated ApiResponse.Failure.Error using the Response class."
    )
    
    val httpCode = response.statusCode
    // A null or empty body skips JSON parsing below.
    val errorBodyStr = response.errorBody()?.string()
    
    var msg: String? = null
    if (!errorBodyStr.isNullOrEmpty()) {
        // A body that is not JSON, or JSON without a "message" field, throws here; the exception
        // is swallowed and msg stays null.
        try {
            val jsonObject = JSONObject(errorBodyStr)
            msg = jsonObject.getString("message")
        } catch (ignored: Exception) {
        }
    }
    // Falls back to the failure's generic message when the body gave none.
    val serverMsg = msg ?: err.message()
    // 404 gives ClientFailure(NotFoundState, 404, serverMsg), and 503 gives
    // ServerError(OtherServerError(503, name), 503, serverMsg). Codes outside 400..599, such as
    // 302, reach the last branch as ClientFailure wrapping OtherError.
    return when (httpCode.code) {
        in 400..499 -> {
            val error = when (httpCode) {
                StatusCode.BadRequest -> BadRequestState.INSTANCE
                // Unauthorized is the only 4xx kind here that also carries the server message
                // inside the kind.
                StatusCode.Unauthorized -> UnauthorizedError(serverMsg)
                StatusCode.PaymentRequired -> PaymentRequiredState.INSTANCE
                StatusCode.Forbidden -> ForbiddenState.INSTANCE
                StatusCode.NotFound -> NotFoundState.INSTANCE
                StatusCode.MethodNotAllowed -> MethodNotAllowedState.INSTANCE
                StatusCode.NotAcceptable -> NotAcceptableState.INSTANCE
                else -> OtherError(httpCode.code, httpCode.name)
            }
            ClientFailure(error, httpCode.code, serverMsg)
        }
        in 500..599 -> {
            val error = when (httpCode) {
                StatusCode.InternalServerError -> CrashState.INSTANCE
                else -> OtherServerError(httpCode.code, httpCode.name)
            }
            ServerError(error, httpCode.code, serverMsg)
        }
        else -> ClientFailure(OtherError(httpCode.code, httpCode.name), httpCode.code, serverMsg)
    }
}
