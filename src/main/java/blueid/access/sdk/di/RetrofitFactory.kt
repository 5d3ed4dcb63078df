/*
 * Builds the Retrofit instance for the REST API against module.baseUrl. Calls go through an OkHttp
 * client with a logging interceptor and NetworkInterceptor. Bodies are converted with
 * kotlinx.serialization JSON set up by JsonSettings.builder, and the sandwich call adapter lets
 * service methods return ApiResponse wrappers.
 */
package blueid.access.sdk.di

import blueid.access.sdk.network.JsonSettings
import blueid.access.sdk.network.NetworkInterceptor
import com.skydoves.sandwich.retrofit.adapters.ApiResponseCallAdapterFactory
import dagger.internal.Factory
import dagger.internal.Preconditions
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

class RetrofitFactory(private val module: AppModule) : Factory<Retrofit> {
  override fun get(): Retrofit {
    val interceptor = HttpLoggingInterceptor()
    // BASIC level logs the request line and the response status only, no headers (tokens) or
    // bodies (keys, credentials).
    interceptor.setLevel(HttpLoggingInterceptor.Level.BASIC)
    // The logger is an application interceptor, so it runs once per call. NetworkInterceptor runs
    // on every network request, including redirects and retries.
    val client = OkHttpClient.Builder()
        .addInterceptor(interceptor)
        .addNetworkInterceptor(NetworkInterceptor())
        .build()
    val json = Json(builderAction = JsonSettings.builder)
    // baseUrl throws IllegalArgumentException if module.baseUrl does not parse as an HTTP or HTTPS
    // URL.
    val instance = Retrofit.Builder()
        .client(client)
        .addConverterFactory(
            json.asConverterFactory(
                "application/json".toMediaType()
            )
        )
        .addCallAdapterFactory(ApiResponseCallAdapterFactory.create())
        .baseUrl(module.baseUrl).build()
    return Preconditions.checkNotNullFromProvides(instance)
  }
}
