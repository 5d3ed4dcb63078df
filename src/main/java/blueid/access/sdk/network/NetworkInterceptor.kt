package blueid.access.sdk.network

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Asks the backend for JSON on every call, so that error bodies carry the {"message": …} object
 * that ApiResponseMapper reads.
 */
class NetworkInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response =
        chain.proceed(chain.request().newBuilder().header("Accept", "application/json").build())
}
