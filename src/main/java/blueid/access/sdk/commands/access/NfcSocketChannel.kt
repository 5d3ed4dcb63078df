package blueid.access.sdk.commands.access

import blueid.access.sdk.core.BlueError
import blueid.access.sdk.core.sp.BlueOssNfc
import blueid.access.sdk.pb.BlueCore
import blueid.access.sdk.services.ServiceCallback
import kotlinx.coroutines.CancellableContinuation
import okio.ByteString.Companion.encodeUtf8
import org.json.JSONObject
import kotlin.coroutines.resumeWithException

/**
 * [ServiceCallback] implementation that sends requests for a [BlueOssNfc] card
 * over the command's web socket and aborts [continuation] with an error.
 */
class NfcSocketChannel(
    val command: BlueKioskRefreshTransponderCommand,
    val nfc: BlueOssNfc,
    val continuation: CancellableContinuation<Any?>
) : ServiceCallback {
    var connectionId: String? = null

    fun abort(reason: String) {
        // Skipped once the continuation has completed or been cancelled, so a late abort cannot
        // resume it twice.
        if (!continuation.isCompleted) {
            continuation.resumeWithException(BlueError(BlueCore.BlueReturnCode.Aborted, reason))
        }
    }

    fun sendRequest(cmd: String, data: String) {
        val request = JSONObject().apply {
            put("cmd", cmd)
            // While connectionId is null, JSONObject.put removes the key, so the request has no
            // connectionId field.
            put("connectionId", connectionId)
            put("nfcCardId", nfc.id)
            put("data", data)
        }
        val hex = request.toString().encodeUtf8()
        command.logger.info(command.TAG, "Sending request $request and hex: $hex")
        val updateService = command.updateService
        // Sending needs a listener; without one this throws. The socket is the one connect() opened.
        if (updateService.listener != null) {
            updateService.webSocket.send(hex)
            return
        }
        throw RuntimeException("SocketListener not set")
    }
}
