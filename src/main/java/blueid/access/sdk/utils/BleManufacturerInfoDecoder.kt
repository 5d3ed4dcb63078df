/*
 * Decodes raw BLE manufacturer data into a BlueBleManufacturerInfo, signs BlueSPToken messages,
 * and builds a signed OssSo demo token. Both native paths work the same way. They copy the input
 * into a direct buffer and let the native function fill a 4096-byte direct output buffer. They
 * then check the return code and parse the remaining bytes as one length-delimited protobuf
 * message through reflection. The demo path gets provisioning data and a mobile OssSo from
 * blueCommands. It wraps them in a token with an empty signature and hands that token to
 * signToken, which uses the key from the shared demo data.
 */
package blueid.access.sdk.utils

import blueid.access.sdk.Sdk
import blueid.access.sdk.blueCommands
import blueid.access.sdk.commands.onshot.OssSoNfcCommands
import blueid.access.sdk.core.BlueError
import blueid.access.sdk.core.sp.blueSPManfDataExt
import blueid.access.sdk.core.sp.blueSpSignTokenExt
import blueid.access.sdk.pb.BlueCore.BlueBleManufacturerInfo
import blueid.access.sdk.pb.BlueCore.BlueReturnCode
import blueid.access.sdk.pb.BlueCore.BlueSPToken
import blueid.access.sdk.pb.BlueCore.BlueSharedDemoData
import com.google.protobuf.ByteString
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.nio.ByteBuffer

// Demo PKI private value
private val demoData = BlueSharedDemoData.getDefaultInstance()

fun parseManufacturerInfo(data: ByteArray): BlueBleManufacturerInfo {
    val outputMsg = ByteBuffer.allocateDirect(4096)
    val inputMsg = ByteBuffer.allocateDirect(data.size).apply { put(data) }
    // The return code is checked before any output is read, so a native failure shows up here
    // rather than as a parse error.
    blueSPManfDataExt(inputMsg, outputMsg).toReturnCode().check()

    val arr = ByteArray(outputMsg.remaining())

    outputMsg.get(arr)
    try {
        val m = BlueBleManufacturerInfo::class.java.getDeclaredMethod(
            "parseDelimitedFrom",
            InputStream::class.java
        )
        // parseDelimitedFrom reads a length prefix first, so unused bytes after the message are
        // ignored. On an empty stream it returns null, which the cast rejects and the catch turns
        // into the same BlueError, dropping the cause.
        return m.invoke(null, ByteArrayInputStream(arr)) as BlueBleManufacturerInfo
    } catch (ex: Throwable) {
        throw BlueError(BlueReturnCode.InvalidArguments, "Error decoding message")
    }
}

fun ByteArray.parseBlueBleManufacturerInfo(): BlueBleManufacturerInfo = parseManufacturerInfo(this)

fun signToken(token: BlueSPToken): BlueSPToken {
    // Encode the token
    val msg = token.toByteArray().encodeMsg()
    // Allocate output msg with 4K length
    val outputMsg = ByteBuffer.allocateDirect(4096)
    // Set encoded token as input
    val data = ByteBuffer.allocateDirect(msg.size).apply { put(msg) }
    // Set PKI private value for signing
    val signaturePrivateKey =
        ByteBuffer.allocateDirect(demoData.signaturePrivateKey.toByteArray().size)
            .apply { put(demoData.signaturePrivateKey.toByteArray()) }

    // The key buffer is sized exactly to the demo key bytes. The signed result is parsed the same
    // way as in parseManufacturerInfo.
    blueSpSignTokenExt(data, outputMsg, signaturePrivateKey).toReturnCode().check()

    val arr = ByteArray(outputMsg.remaining())
    outputMsg.get(arr)
    try {
        val m =
            BlueSPToken::class.java.getDeclaredMethod("parseDelimitedFrom", InputStream::class.java)
        return m.invoke(null, ByteArrayInputStream(arr)) as BlueSPToken
    } catch (ex: Throwable) {
        throw BlueError(BlueReturnCode.InvalidArguments, "Error decoding message")
    }
}

suspend fun blueCreateSignedOssSoDemoToken(serialNumber: String? = null): BlueSPToken {
    val configuration = OssSoNfcCommands.createDefaultConfiguration()
    val provisioningData = blueCommands.ossSoCreateStandardProvisioningData
        .run(serialNumber ?: "SO12345678", 1)
    val mobileOs = blueCommands.ossSoCreateMobile.run(provisioningData, configuration)

    Sdk.logger.info("BlueOssSo", "mobileOs: $mobileOs")

    // The token is built with an empty signature, and signToken returns the signed copy.
    return BlueSPToken.newBuilder()
        .setSignature(ByteString.EMPTY)
        .setOssSo(mobileOs)
        .build()
        .let { d -> signToken(d) }
}

/**
 * The demo data and demo token of this file for callers that reach them through the decoder.
 */
object BleManufacturerInfoDecoder {
    val sharedDemoData: BlueSharedDemoData get() = demoData

    /** The id of the shared demo device, which is answered from the demo data. */
    fun getDeviceId(): String = demoData.deviceId

    suspend fun blueCreateSignedOssSoDemoToken(serialNumber: String? = null): BlueSPToken =
        blueid.access.sdk.utils.blueCreateSignedOssSoDemoToken(serialNumber)
}
