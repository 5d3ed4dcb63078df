// Stands in for com.github.skydoves:sandwich-retrofit's ApiResponseCallAdapterFactory.
// Own code, written from the SDK's callers: suspend Retrofit functions declared to return
// ApiResponse<T> get Success(body), Failure.Error(response) or Failure.Exception(throwable).
package com.skydoves.sandwich.retrofit.adapters

import com.skydoves.sandwich.ApiResponse
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import okhttp3.Request
import okio.Timeout
import retrofit2.Call
import retrofit2.CallAdapter
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit

class ApiResponseCallAdapterFactory private constructor() : CallAdapter.Factory() {

    override fun get(returnType: Type, annotations: Array<out Annotation>, retrofit: Retrofit): CallAdapter<*, *>? {
        // A suspend function returning ApiResponse<T> reaches here as Call<ApiResponse<T>>.
        if (getRawType(returnType) != Call::class.java || returnType !is ParameterizedType) return null
        val responseType = getParameterUpperBound(0, returnType)
        if (getRawType(responseType) != ApiResponse::class.java || responseType !is ParameterizedType) return null
        val bodyType = getParameterUpperBound(0, responseType)
        return object : CallAdapter<Any?, Call<ApiResponse<Any?>>> {
            override fun responseType(): Type = bodyType
            override fun adapt(call: Call<Any?>): Call<ApiResponse<Any?>> = ApiResponseCall(call)
        }
    }

    companion object {
        /**
         * This create() takes no arguments and never runs the call in a coroutine scope, unlike
         * the library's create(coroutineScope), which launches each enqueued call in that scope.
         * Here enqueue hands the call to the wrapped Retrofit call directly.
         */
        @JvmStatic
        fun create(): ApiResponseCallAdapterFactory = ApiResponseCallAdapterFactory()
    }
}

/** Wraps a call so that it always succeeds at the Retrofit level, carrying the outcome as ApiResponse. */
private class ApiResponseCall<T>(private val delegate: Call<T>) : Call<ApiResponse<T>> {

    private fun toApiResponse(response: Response<T>): ApiResponse<T> =
        if (response.isSuccessful) ApiResponse.Success(response.body() as T) else ApiResponse.Failure.Error(response)

    override fun enqueue(callback: Callback<ApiResponse<T>>) {
        delegate.enqueue(object : Callback<T> {
            override fun onResponse(call: Call<T>, response: Response<T>) {
                callback.onResponse(this@ApiResponseCall, Response.success(toApiResponse(response)))
            }

            override fun onFailure(call: Call<T>, t: Throwable) {
                callback.onResponse(this@ApiResponseCall, Response.success(ApiResponse.Failure.Exception(t)))
            }
        })
    }

    override fun execute(): Response<ApiResponse<T>> = Response.success(
        try {
            toApiResponse(delegate.execute())
        } catch (e: Exception) {
            ApiResponse.Failure.Exception(e)
        }
    )

    override fun clone(): Call<ApiResponse<T>> = ApiResponseCall(delegate.clone())
    override fun isExecuted(): Boolean = delegate.isExecuted
    override fun cancel() = delegate.cancel()
    override fun isCanceled(): Boolean = delegate.isCanceled
    override fun request(): Request = delegate.request()
    override fun timeout(): Timeout = delegate.timeout()
}
