/*
 * Moves protobuf messages and raw bytes across direct ByteBuffers for callbacks that return a
 * BlueReturnCode, then parses any reply with the message type's static parseDelimitedFrom found by
 * reflection. Every negative return code and every decoding failure becomes a BlueError, so
 * callers see one exception type. Other helpers run suspend blocks off the main thread with a
 * timeout, cast loosely typed arguments, and work out the Bluetooth state from the BLE feature,
 * permissions and location settings. I18nHolder forwards to several of these functions under one
 * object.
 */
package blueid.access.sdk.utils

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.core.content.ContextCompat
import blueid.access.sdk.commands.onshot.LocationEnabledCommand
import blueid.access.sdk.core.BlueError
import blueid.access.sdk.pb.BlueCore.BlueReturnCode
import blueid.access.sdk.pb.BlueSDK.BlueI18n
import blueid.access.sdk.services.bluetooth.BluetoothState
import com.google.protobuf.Message
import com.google.protobuf.ProtocolMessageEnum
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.nio.ByteBuffer
import kotlin.coroutines.CoroutineContext
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Shared empty BlueI18n, which I18nHolder.i18n hands out on every read.
 */
val defaultI18n = BlueI18n.getDefaultInstance()

/**
 * Bytes are copied from the buffer's position to its limit, so a fresh buffer left untouched by
 * action yields all size bytes; parseDelimitedFrom reads only the length-prefixed message at the
 * front and ignores the rest. A reply longer than size cannot fit.
 */
internal inline fun <reified T : Message> blueClibFunctionOut(
    size: Int = 4096,
    action: (ByteBuffer) -> BlueReturnCode
): T {
    val buffer = ByteBuffer.allocateDirect(size)
    val returnCode = action(buffer)
    // Throws for negative codes before the buffer is read, so failed calls never reach parsing.
    checkReturnCode(returnCode)

    val outBytes = ByteArray(buffer.remaining()).also { buffer.get(it) }
    return try {
        // A generic T has no static parser, so it is looked up by reflection; a missing method,
        // bad bytes, or a null result from an empty stream cast to non-null T all land in the
        // catch and become InvalidArguments.
        T::class.java.getDeclaredMethod("parseDelimitedFrom", InputStream::class.java)
            .invoke(null, outBytes.inputStream()) as T
    } catch (e: Throwable) {
        throw BlueError(BlueReturnCode.InvalidArguments, "Error decoding message")
    }
}

/**
 * Example: a message that serializes to 3 bytes gets the 1-byte prefix 0x03, so handler sees a
 * flipped 4-byte buffer at position 0.
 */
internal fun <T : Message> blueClibFunctionIn(message: T, handler: (ByteBuffer) -> BlueReturnCode) {
    val multPointBytes = encodeDelimited(message)
    val directBuffer = multPointBytes.toDirectBuffer()
    val returnCode = handler(directBuffer)
    checkReturnCode(returnCode)
}

internal inline fun <reified T : Message> blueClibFunctionInOut(
    inputData: ByteArray,
    size: Int = 4096,
    action: (ByteBuffer, ByteBuffer) -> BlueReturnCode
): T {
    // The input is raw bytes rather than a Message, so the varint length prefix is added here to
    // match what delimited parsing expects.
    val inBytes = encodeMsg(inputData)
    val outBuffer = ByteBuffer.allocateDirect(size)
    val inBuffer = ByteBuffer.allocateDirect(inBytes.size).apply {
        put(inBytes)
    }
    val returnCode = action(inBuffer, outBuffer)
    checkReturnCode(returnCode)

    val outBytes = ByteArray(outBuffer.remaining()).also { outBuffer.get(it) }
    return try {
        T::class.java.getDeclaredMethod("parseDelimitedFrom", InputStream::class.java)
            .invoke(null, outBytes.inputStream()) as T
    } catch (e: Throwable) {
        throw BlueError(BlueReturnCode.InvalidArguments, "Error decoding message")
    }
}

/**
 * Any positive value except 1 collapses to Ok, while 0, 1 and negatives go through forNumber.
 * Example: 7 gives Ok, -3 gives the constant numbered -3.
 */
fun toReturnCode(returnCode: Int): BlueReturnCode {
    if (returnCode > 0 && returnCode != 1) {
        return BlueReturnCode.Ok
    }
    return BlueReturnCode.forNumber(returnCode)
}

/**
 * Non-negative codes are returned as their number, so callers may use a positive count; negative
 * codes are thrown as a BlueError carrying that code.
 */
fun checkReturnCode(resultCode: BlueReturnCode): Int {
    return if (resultCode.number >= 0) {
        resultCode.number
    } else {
        throw BlueError(resultCode)
    }
}

/**
 * Blocks the calling thread, so the main thread is refused with IllegalArgumentException. If the
 * timeout passes, withTimeout throws instead of returning.
 */
fun runBlocked(
    context: CoroutineContext,
    timeout: Duration = 5.seconds,
    method: suspend () -> Any,
): Any {
    return if (!Looper.getMainLooper().isCurrentThread) {
        runBlocking(context) { withTimeout(timeout) { method() } }
    } else {
        throw IllegalArgumentException("Cannot run on main thread")
    }
}

/**
 * Suspends rather than blocks and gives null when the timeout in milliseconds passes. The timeout
 * wraps the context switch, so time spent switching counts too.
 */
suspend fun runSuspendBlocking(
    context: CoroutineContext,
    timeout: Long = 5.seconds.inWholeMilliseconds,
    block: suspend () -> Any
): Any? {
    return if (!Looper.getMainLooper().isCurrentThread) {
        withTimeoutOrNull(timeout) { withContext(context) { block() } }
    } else {
        throw IllegalArgumentException("Cannot run on main thread")
    }
}

internal fun encodeDelimited(message: Message): ByteArray {
    return ByteArrayOutputStream().use { outputStream ->
        message.writeDelimitedTo(outputStream)
        outputStream.toByteArray()
    }
}

internal fun ByteArray.toDirectBuffer(): ByteBuffer {
    val directBuffer = ByteBuffer.allocateDirect(this.size)
    // flip sets the limit to the written size and the position to 0, so a reader sees every byte.
    directBuffer.put(this).flip()

    return directBuffer
}

/**
 * Same reflective parsing as the buffer helpers, for delimited bytes already held in memory.
 */
internal inline fun <reified T : Message> blueDecodeMessage(data: ByteArray): T {
    return try {
        T::class.java.getDeclaredMethod("parseDelimitedFrom", InputStream::class.java)
            .invoke(null, data.inputStream()) as T
    } catch (e: Throwable) {
        throw BlueError(BlueReturnCode.InvalidArguments, "Error decoding message")
    }
}

@OptIn(ExperimentalEncodingApi::class)
internal inline fun <reified T : Message> blueDecodeMessageForBase64Data(base64Data: String): T {
    return try {
        // Decoding sits inside the try, so malformed Base64 is also reported as InvalidArguments.
        val decoded = base64Data.decodeBase64()
        T::class.java.getDeclaredMethod("parseDelimitedFrom", InputStream::class.java)
            .invoke(null, decoded.inputStream()) as T
    } catch (e: Throwable) {
        throw BlueError(BlueReturnCode.InvalidArguments, "Error decoding message")
    }
}

@OptIn(ExperimentalEncodingApi::class)
internal inline fun <reified T : Message> blueDecodeMessageForBase64DataOptional(base64Data: String): T? {
    return try {
        // Any failure here, including bad Base64 or an empty stream, yields null instead of an
        // error.
        val decoded = base64Data.decodeBase64()
        T::class.java.getDeclaredMethod("parseDelimitedFrom", InputStream::class.java)
            .invoke(null, decoded.inputStream()) as T
    } catch (e: Throwable) {
        null
    }
}

/**
 * Only null is turned into a BlueError; a non-null value of the wrong type fails the cast with a
 * ClassCastException.
 */
internal inline fun <reified T : Any> blueCastArg(value: Any?): T {
    if (value != null) {
        return value as T
    }
    throw BlueError(BlueReturnCode.InvalidArguments, "Argument is null for type ${T::class.java.simpleName}")
}

internal inline fun <reified T> blueCastArgToEnum(value: Any?): T?
        where T : Enum<T>, T : ProtocolMessageEnum {
    // Only Int values pass the safe cast; null or any other type gives null rather than an error.
    // Example: 2 finds the constant numbered 2, while "2" returns null.
    val optionalValue = (value as? Int)?.let {
        val raw: Any = it
        when (raw) {
            is Int -> raw
            else -> {
                if (Message::class.java.isAssignableFrom(Int::class.javaObjectType)) {
                    if (raw is ByteArray) {
                        return@let Int::class.javaObjectType.getDeclaredMethod("parseDelimitedFrom", InputStream::class.java)
                            .invoke(null, raw.inputStream()) as Int
                    }
                }
                throw BlueError(
                    BlueReturnCode.InvalidArguments,
                    "Else Invalid argument type: ${raw}"
                )
            }
        }
    }

    // Look up the enum constant whose protobuf number matches the given value
    return if (optionalValue != null) {
        enumValues<T>().firstOrNull { it.number == optionalValue }
    } else {
        null
    }
}

/**
 * The reified check makes null and values of any other type come back as null.
 */
internal inline fun <reified T> blueCastOptionalArg(value: Any?): T? {
    return if (value !is T) {
        null
    } else {
        value
    }
}

internal inline fun <reified T : Any> blueCastResult(value: T?): T {
    if (value != null) {
        return value
    }
    throw BlueError(BlueReturnCode.InvalidArguments, "Result is null for type ${T::class.java.simpleName}")
}

@OptIn(ExperimentalEncodingApi::class)
internal fun String.decodeBase64(): ByteArray {
    // Uses the standard alphabet, and invalid input throws IllegalArgumentException.
    return Base64.decode(this)
}

internal fun bluetoothAdapter(context: Context): BluetoothAdapter? {
    val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
    // May be null on a device without a Bluetooth adapter.
    return bluetoothManager.adapter
}

internal fun bluetoothState(context: Context): BluetoothState {
    val packageManager = context.packageManager
    val isBLEEnabled = packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
    val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
    val bluetoothAdapter = bluetoothManager.adapter

    // Without the BLE feature or an adapter, no state is returned and an InvalidState error is
    // thrown.
    if (isBLEEnabled && bluetoothAdapter != null) {
        // Up to API 30 either legacy permission is enough; from API 31 both CONNECT and SCAN are
        // needed.
        val permissionsGranted = if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
            hasPermission(context, Manifest.permission.BLUETOOTH)
                    || hasPermission(context, Manifest.permission.BLUETOOTH_ADMIN)
        } else {
            hasPermission(context, Manifest.permission.BLUETOOTH_CONNECT)
                    && hasPermission(context, Manifest.permission.BLUETOOTH_SCAN)
        }
        if (permissionsGranted) {
            // From API 31, fine location is only required if the manifest declares it; otherwise
            // it is treated as granted.
            val locationServiceEnabled =
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R || isPermissionRequested(
                        context,
                        Manifest.permission.ACCESS_FINE_LOCATION
                    )
                ) {
                    hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                } else {
                    true
                }
            if (locationServiceEnabled) {
                val locationEnabled =
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R || isPermissionRequested(
                            context,
                            Manifest.permission.ACCESS_FINE_LOCATION
                        )
                    ) {
                        // The location setting is consulted only under the same condition;
                        // otherwise location counts as enabled.
                        LocationEnabledCommand(context).run()
                    } else {
                        true
                    }

                // Checks are ordered: permissions, then location permission, then location
                // setting, and only then the adapter's on/off state. Example: on API 33 without a
                // declared fine-location permission, with CONNECT and SCAN granted and the adapter
                // on, the result is ENABLED.
                return if (locationEnabled) {
                    val bluetoothState = if (bluetoothAdapter.isEnabled) {
                        BluetoothState.ENABLED
                    } else {
                        BluetoothState.DISABLED
                    }
                    bluetoothState
                } else {
                    BluetoothState.LOCATION_DISABLED
                }
            } else {
                return BluetoothState.LOCATION_PERMISSION_DENIED
            }
        }

        return BluetoothState.PERMISSION_DENIED
    } else {
        throw BlueError(BlueReturnCode.InvalidState, "Bluetooth LE not available")
    }
}

internal fun hasPermission(context: Context, permission: String): Boolean {
    // Any result other than PERMISSION_DENIED counts as granted.
    return ContextCompat.checkSelfPermission(
        context,
        permission
    ) != PackageManager.PERMISSION_DENIED
}

internal fun isPermissionRequested(context: Context, permission: String): Boolean {
    // Reads the app's own manifest; a package with no requested permissions gives a null array and
    // so false.
    return context.packageManager.getPackageInfo(
        context.packageName,
        PackageManager.GET_PERMISSIONS
    ).requestedPermissions?.contains(permission) ?: false
}

// Prefixes the data with its length as a varint, as in protobuf's delimited format
private fun encodeMsg(data: ByteArray): ByteArray {
    val outputStream = ByteArrayOutputStream()
    var length = data.size
    val lengthStream = ByteArrayOutputStream()
    // Seven bits per byte, lowest first, with the high bit marking more. Example: 300 writes 0xAC,
    // shifts to 2, then writes 0x02; a length of 5 writes the single byte 0x05.
    while (length and 0x7f.inv() != 0) {
        lengthStream.write((length and 0x7f) or 0x80)
        length = length ushr 7
    }
    lengthStream.write(length)
    outputStream.write(lengthStream.toByteArray())
    outputStream.write(data)
    return outputStream.toByteArray()
}

internal fun notificationsAllowed(context: ComponentActivity): Boolean {
    // Before API 33, or when the manifest does not declare the permission, notifications count as
    // allowed.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        && isPermissionRequested(context, Manifest.permission.POST_NOTIFICATIONS)
    ) {
        hasPermission(context, Manifest.permission.POST_NOTIFICATIONS)
    } else {
        true
    }
}

/**
 * This extension and the private encodeMsg would compile to the same static JVM signature, so the
 * JVM name is changed to keep them apart.
 */
@JvmName("encodeMsgOf")
fun ByteArray.encodeMsg(): ByteArray = encodeMsg(this)

/**
 * The functions of this file for callers that reach them through I18nHolder, with the SDK's
 * strings as [i18n]. Messages become delimited bytes, Base64 text becomes bytes, native ints
 * become return codes, and negative return codes are thrown.
 */
object I18nHolder {
    val i18n: BlueI18n get() = defaultI18n

    // The package-qualified call is needed because the member shadows the top-level function, and
    // an unqualified call would recurse into itself.
    @JvmStatic
    fun toReturnCode(returnCode: Int): BlueReturnCode = blueid.access.sdk.utils.toReturnCode(returnCode)

    @JvmStatic
    fun checkReturnCode(resultCode: BlueReturnCode): Int = blueid.access.sdk.utils.checkReturnCode(resultCode)

    fun encode(message: Message): ByteArray = encodeDelimited(message)
    // Qualified for the same reason, since this member has the same name and parameter type.
    fun encodeMsg(data: ByteArray): ByteArray = blueid.access.sdk.utils.encodeMsg(data)

    fun decodeBase64(base64: String): ByteArray = base64.decodeBase64()

    fun toDirectBuffer(data: ByteArray): ByteBuffer = data.toDirectBuffer()

    fun getBluetoothAdapter(context: Context): BluetoothAdapter? = bluetoothAdapter(context)
    // Internal, so only code in this module can read the Bluetooth state through the holder.
    internal fun bluetoothState(context: Context): BluetoothState = blueid.access.sdk.utils.bluetoothState(context)
}
