package blueid.access.sdk.services

import java.net.SocketException
import java.util.concurrent.atomic.AtomicBoolean

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket

/**
 * Base class for Socket client connection
 *
 * @property url url to the desired connection
 * @property blueLogger bridge of the logging service
 * @property callback callback to main Socket manager
 */
abstract class KioskSocketClient(
    val blueLogger: ServiceBridge
) {
    /**
     * Set only by connect(). close() checks isInitialized before using it.
     */
    lateinit var webSocket: WebSocket
    var callback: ServiceCallback? = null
    var url: String = ""
    var reconnectEnabled: Boolean = false;
    var httpClient: OkHttpClient? = null;
    val openFlag = AtomicBoolean(false)

    val listener: KioskSocketListener = KioskSocketListener(this)

    /**
     * Connecting with URL and optional parameters
     *
     * @param parameters query parameters appended to the url
     */
    fun connect(parameters: Map<String, String> = mapOf()) {
        blueLogger.info("socketCheck", "connect()")
        // Set on every connect. close() clears it.
        reconnectEnabled = true
        httpClient = OkHttpClient()
        // Parameters are joined as given. For example, {a=1, b=2} gives "url?a=1&b=2", and an
        // empty map gives "url?".
        val paramString = parameters.entries.joinToString("&") { "${it.key}=${it.value}" }
        val socketUrl = "$url?$paramString"
        blueLogger.info("socketCheck", "socketUrl: $socketUrl")
        val request: Request = Request.Builder()
            .url(socketUrl)
            .build()
        webSocket = httpClient!!.newWebSocket(
            request,
            listener
        )
        httpClient!!.dispatcher.executorService.shutdown()
    }

    fun close() {
        // Closing is skipped when connect() never ran or openFlag is false. reconnectEnabled is
        // cleared either way.
        if (this::webSocket.isInitialized && openFlag.get()) {
            try {
                webSocket.close(1000, "Do not need connection anymore.")
            }catch (e: SocketException) {
                blueLogger.info("socketcheck", "${e.message}")
            }
        }
        reconnectEnabled = false
    }
}
