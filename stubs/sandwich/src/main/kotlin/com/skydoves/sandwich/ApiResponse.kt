// Stands in for com.github.skydoves:sandwich (ApiResponse, its cases and `message`), which Maven
// Central does not serve. Own code, written from the SDK's callers.
package com.skydoves.sandwich

import retrofit2.Response

/** Outcome of a Retrofit call: a body, an HTTP error with its response, or a thrown exception. */
sealed interface ApiResponse<out T> {

    data class Success<T>(val data: T) : ApiResponse<T>

    sealed interface Failure<T> : ApiResponse<T> {
        /** A non-2xx reply; [payload] is the Retrofit [Response], error body unread. */
        data class Error(val payload: Any?) : Failure<Nothing>

        data class Exception(val throwable: Throwable) : Failure<Nothing>
    }
}

/** Status line of the failed reply, such as "[401] Unauthorized". */
fun ApiResponse.Failure.Error.message(): String =
    (payload as? Response<*>)?.let { "[${it.code()}] ${it.message()}" } ?: payload.toString()
