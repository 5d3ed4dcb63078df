/*
 * Makes real Retrofit calls through the sandwich ApiResponse call adapter, with an OkHttp
 * interceptor answering in place of a server. It checks how toResult and
 * successResultOtherWiseThrow map each outcome. A 401 becomes a ClientFailure holding an
 * UnauthorizedError with the JSON message. A 404 becomes a ClientFailure with NotFoundState, and a
 * 500 a ServerError with CrashState. An IOException thrown during the call becomes a
 * ThrowableFailure wrapping that same exception.
 */
package blueid.access.sdk.data

import blueid.access.sdk.core.BlueError
import blueid.access.sdk.pb.BlueCore.BlueReturnCode
import com.skydoves.sandwich.ApiResponse
import com.skydoves.sandwich.retrofit.adapters.ApiResponseCallAdapterFactory
import java.io.IOException
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.ResponseBody
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import retrofit2.Retrofit
import retrofit2.http.GET

class ApiResponseMapperTest {
    private interface Api {
        @GET("identity")
        suspend fun identity(): ApiResponse<ResponseBody>
    }

    /** Calls the API through Retrofit and the call adapter, answered by [reply] instead of a server. */
    private fun call(reply: (okhttp3.Request) -> okhttp3.Response): ApiResponse<ResponseBody> {
        // The interceptor never calls proceed, so no connection to the base URL is opened and
        // reply builds the whole response.
        val client = OkHttpClient.Builder().addInterceptor { reply(it.request()) }.build()
        val api = Retrofit.Builder().baseUrl("http://127.0.0.1/").client(client)
            .addCallAdapterFactory(ApiResponseCallAdapterFactory.create()).build().create(Api::class.java)
        // identity is a suspend function, so runBlocking waits here for the adapter's ApiResponse.
        return runBlocking { api.identity() }
    }

    private fun status(code: Int, body: String) = call {
        okhttp3.Response.Builder().request(it).protocol(Protocol.HTTP_1_1).code(code).message("status")
            .body(body.toResponseBody("application/json".toMediaType())).build()
    }

    @Test
    fun unauthorizedKeepsTheServerTextOtherFailuresTheirKind() {
        val expired = status(401, """{"message":"Identity has expired"}""").toResult() as ErrorResult
        assertEquals(
            ClientFailure(UnauthorizedError("Identity has expired"), 401, "Identity has expired"),
            expired.error
        )
        // With an empty body, the expected text is made from the status code and the reason phrase
        // set in status: 404 and "status" give "[404] status".
        assertEquals(ClientFailure(NotFoundState.INSTANCE, 404, "[404] status"), (status(404, "").toResult() as ErrorResult).error)
        assertEquals(ServerError(CrashState.INSTANCE, 500, "down"), (status(500, """{"message":"down"}""").toResult() as ErrorResult).error)
        val lost = IOException("no route")
        assertEquals(ThrowableFailure(lost), (call { throw lost }.toResult() as ErrorResult).error)

        assertEquals("ok", status(200, "ok").successResultOtherWiseThrow().string())
        // A failed call must make successResultOtherWiseThrow throw a BlueError with
        // SdkFetchDataFailed and the server's own message text.
        val error = assertThrows(BlueError::class.java) { status(401, """{"message":"No identity found"}""").successResultOtherWiseThrow() }
        assertEquals(BlueReturnCode.SdkFetchDataFailed, error.returnCode)
        assertEquals("No identity found", error.message)
    }
}
