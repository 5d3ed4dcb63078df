/*
 * Turns each text frame from the kiosk refresh web socket into a typed message and acts on it
 * through the NfcSocketChannel held as the client's callback. A "connected" message stores the
 * connection id and replies "start". Each "apduRequest" must carry that same id; its hex command
 * goes to the NFC tag and the tag's answer goes back as hex. Both "error" and "done" close the
 * update service: "error" aborts the channel, while "done" resumes the channel's waiting
 * continuation with the refresh result. onOpen and onClosing keep the client's open flag current,
 * and a transport failure aborts the channel.
 */
package blueid.access.sdk.services

import blueid.access.sdk.commands.access.ApduRequest
import blueid.access.sdk.commands.access.Connected
import blueid.access.sdk.commands.access.Done
import blueid.access.sdk.commands.access.Error
import blueid.access.sdk.commands.access.NfcSocketChannel
import blueid.access.sdk.commands.access.ReadyState
import blueid.access.sdk.pb.BlueCore.BlueCredentialId
import blueid.access.sdk.pb.BlueSDK.BlueRefreshTransponderResult
import blueid.access.sdk.pb.BlueSDK.BlueRefreshTransponderResultItem

import java.nio.ByteBuffer

import kotlin.coroutines.resume

import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import org.json.JSONArray
import org.json.JSONObject

/**
 * Listener for the socket connection
 *
 * @property connection web socket base class
 */
class KioskSocketListener(private val connection: KioskSocketClient) : WebSocketListener() {
    override fun onOpen(webSocket: WebSocket, response: Response) {
        // The client's close() sends a close frame only while this flag is true.
        connection.openFlag.set(true)
        connection.blueLogger.info("socketCheck", "onOpen()")
    }

    @OptIn(ExperimentalStdlibApi::class)
    override fun onMessage(webSocket: WebSocket, text: String) {
        connection.blueLogger.info("socketCheck", "OnMessage() $text")
        // With no callback set, the frame is only logged and then dropped; a callback of any other
        // type fails the cast with a ClassCastException.
        val callback = (connection.callback ?: return) as NfcSocketChannel
        callback.command.logger.info(callback.command.TAG, text)
        // parse message in json
        val json = JSONObject(text)
        // org.json's getString throws a JSONException when the key is missing, so a frame without
        // "type" ends onMessage with an exception.
        val messageType = json.getString("type")
            ?: throw RuntimeException("Message type not found in socket connection")
        // optString gives an empty string when "message" is absent, so every message type gets
        // non-null text.
        val messageText = json.optString("message")

        val msg = when (messageType) {
            "connected" -> {
                val connectionId = json.getString("connectionId")
                    ?: throw RuntimeException("Connection message from socket must have connectionId")
                // Later apduRequest messages are checked against this stored id.
                callback.connectionId = connectionId
                Connected(connectionId, messageText)
            }
            "ready" -> ReadyState.instance
            "done" -> {
                // "state" is optional; without it the Done result holds three empty lists.
                val state: JSONObject? = json.optJSONObject("state")
                    var skippedJson: JSONArray?
                    var failedJson: JSONArray?
                    var updatedJson: JSONArray?
                val skipped = mutableListOf<BlueRefreshTransponderResultItem>()
                val failed = mutableListOf<BlueRefreshTransponderResultItem>()
                val updated = mutableListOf<BlueRefreshTransponderResultItem>()

                if (state != null) {
                // Every entry needs a string "credentialId" or getString throws, while "error"
                // falls back to an empty string; for example, {"credentialId":"c1"} gives an item
                // with id c1 and an empty error.
                skippedJson = state.optJSONArray("skipped")
                    if (skippedJson != null) {
                        for(i in 0 until skippedJson.length()) {
                            val item = skippedJson.getJSONObject(i)
                            val credentialId = item.getString("credentialId")
                            val error = item.optString("error")
                            skipped.add(
                                BlueRefreshTransponderResultItem.newBuilder()
                                .setCredentialId(BlueCredentialId.newBuilder().setId(credentialId))
                                .setError(error).build())
                        }

                    }
                    // Parsed the same way as the skipped array, into the failed list.
                    failedJson = state.optJSONArray("failed")
                    if (failedJson != null) {
                        for(i in 0 until failedJson.length()) {
                            val item = failedJson.getJSONObject(i)
                            val credentialId = item.getString("credentialId")
                            val error = item.optString("error")
                            failed.add(
                                BlueRefreshTransponderResultItem.newBuilder()
                                .setCredentialId(BlueCredentialId.newBuilder().setId(credentialId))
                                .setError(error).build())
                        }
                    }
                    // Parsed the same way again, into the updated list; each list keeps the order
                    // of its server array.
                    updatedJson = state.optJSONArray("updated")
                    if (updatedJson != null) {
                        for(i in 0 until updatedJson.length()) {
                            val item = updatedJson.getJSONObject(i)
                            val credentialId = item.getString("credentialId")
                            val error = item.optString("error")
                            updated.add(
                                BlueRefreshTransponderResultItem.newBuilder()
                                .setCredentialId(BlueCredentialId.newBuilder().setId(credentialId))
                                .setError(error).build())
                        }
                    }
                }

                Done(messageText, BlueRefreshTransponderResult.newBuilder().addAllFailed(failed).addAllSkipped(skipped).addAllUpdated(updated).build())
            }
            "apduRequest" -> {
                val data = json.getJSONObject("data")
                    ?: throw RuntimeException("APDU request message from socket must have data object")
                val hex = data.getString("hex")
                    ?: throw RuntimeException("APDU request message from socket must have apduCommand in hex")
                val connId = data.getString("connectionId")
                    ?: throw RuntimeException("APDU request message from socket must have connectionId")
                // An id that does not match the stored one throws here, so the command never
                // reaches the tag.
                if (callback.connectionId != connId) {
                    throw RuntimeException("APDU request message from socket must have same connectionId: $connId as connected message ${callback.connectionId}")
                }
                ApduRequest(hex, messageText)
            }
            "error" -> Error(messageText)
            else -> {
                // Any type not handled above throws out of onMessage.
                throw RuntimeException("Unhandled msg type from socket connection $messageType}")
            }
        }

        // ReadyState has no branch here, so a "ready" frame is parsed and then ignored.
        when (msg) {
            is Connected -> {
                callback.command.logger
                    .info(callback.command.TAG, "Connected to kiosk refresh server with connectionId: ${msg.connectionId}")
                // The reply to a connection is a "start" request with an empty payload.
                callback.sendRequest("start", "")
            }
            is ApduRequest -> {
                // Spaces are removed and each pair of hex digits becomes one byte: "00 A4 04"
                // becomes "00A404", then the bytes 0x00, 0xA4, 0x04. An odd length fails require
                // with an IllegalArgumentException, which is thrown outside the try below, so the
                // server is not told.
                val hex = msg.apduCommand.replace(" ", "")
                require(hex.length % 2 == 0) { "Hex string must have an even length" }
                val hexStringToByteArray = ByteArray(hex.length / 2) {
                    hex.substring(it * 2, it * 2 + 2).toInt(16).toByte()
                }
                val byteBuffer = ByteBuffer.wrap(hexStringToByteArray)
                try {
                    // Only the bytes from the response buffer's current position to its limit are
                    // copied into the reply.
                    val responseBuffer = callback.nfc.transceiver(byteBuffer)
                    val bytes = ByteArray(responseBuffer.remaining())
                    responseBuffer.get(bytes)
                    // toHexString is the experimental stdlib extension, hence the OptIn; by
                    // default it writes lowercase hex with no separators.
                    callback.sendRequest("apduResponse", bytes.toHexString())
                } catch (e: Exception) {
                    var errorMessage = e.message
                    if (errorMessage != null) {
                        // Messages containing "out of date" or "was lost" become "Tag has
                        // disconnected"; a null message becomes a text that ends in "null".
                        if (errorMessage.contains("out of date") || errorMessage.contains("was lost")) {
                            // device disconnected
                            errorMessage = "Tag has disconnected"
                        }
                    }
                    else {
                        errorMessage = "Error while sending APDU command: ${e.message}"
                    }
                    callback.command.logger.error(
                        callback.command.TAG,
                        "Error while sending APDU command: $errorMessage"
                    )
                    // The order is: abort the channel with the mapped message, tell the server
                    // "done" with the raw exception message, then close the update service.
                    callback.abort(errorMessage)
                    callback.sendRequest("done", "Error while sending APDU command: ${e.message}")
                    callback.command.updateService.close()
                }
            }
            is Error -> {
                // The update service is closed before the channel is aborted; this branch does not
                // touch the continuation.
                callback.command.updateService.close()
                callback.abort(msg.message)
                callback.command.logger
                    .error(callback.command.TAG, "Error: ${msg.message}")
            }
            is Done -> {
                callback.command.updateService.close()
                // This guard stops a second resume of a continuation that has already completed,
                // which would throw.
                if (!callback.continuation.isCompleted) {
                    callback.continuation.resume(msg)
                }
                callback.command.logger.info(callback.command.TAG, "Done")
            }
        }
    }

    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        connection.blueLogger.info("socketCheck", "onClosing()")
        // The flag is cleared as soon as closing starts, so a later close() on the client sends no
        // second close frame.
        connection.openFlag.set(false);
    }

    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
        connection.blueLogger.info("socketCheck", "onClosed()")
        // When reconnect is enabled, this branch only writes a log line.
        if (connection.reconnectEnabled) {
            connection.blueLogger.info("socketCheck", "reconnect()")
        }
    }

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        // The response's status message is added to the abort text and is empty when there is no
        // response. The callback is cast to a nullable NfcSocketChannel, so a missing callback
        // just skips the abort.
        val response = response?.message ?: ""
        (connection.callback as NfcSocketChannel?)?.let { callback ->
            callback.abort("${t.localizedMessage} $response")
            callback.command.logger
                .error(callback.command.TAG, "${t.localizedMessage} $response")
        }

        t.printStackTrace()
        connection.blueLogger.error("socketCheck", "onFailure() ${t.localizedMessage} $response")
    }

}
