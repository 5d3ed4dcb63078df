package blueid.access.sdk.utils

import android.content.Context
import android.os.Build
import androidx.activity.ComponentActivity
import blueid.access.sdk.pb.BlueCore.BlueReturnCode
import blueid.access.sdk.pb.BlueSDK.BlueI18n
import blueid.access.sdk.services.bluetooth.BluetoothState
import com.google.protobuf.Message
import java.nio.ByteBuffer

/*
 * The helpers of I18nHolder.kt and DialogUtils.kt under the names and forms their callers use
 * (those that need a credential or SocketServices sit in DialogUtils.kt).
 */

// Native return codes: an int becomes a BlueReturnCode, and a negative code is thrown as BlueError.
fun Int.toReturnCode(): BlueReturnCode = toReturnCode(this)
fun BlueReturnCode.check(): Int = checkReturnCode(this)

// Messages become varint-delimited bytes, and bytes become direct buffers for the native calls.
fun encodeMessage(message: Message): ByteArray = encodeDelimited(message)
@JvmName("encodeMessageExt")
fun Message.encodeMessage(): ByteArray = encodeDelimited(this)
fun Message.toExtArgument(): Result<ByteBuffer> = runCatching { encodeDelimited(this).toDirectBuffer() }

/** Short "0x…" UUIDs in their full 128-bit form. */
val String.expandUuid: String get() = toFullUuid()

val blueI18n: BlueI18n get() = defaultI18n
val strings: BlueI18n get() = defaultI18n
val instance: BlueI18n get() = defaultI18n

// Bluetooth, permissions and notifications
fun checkBluetoothState(context: Context): BluetoothState = bluetoothState(context)
fun Context.hasPermission(permission: String): Boolean = hasPermission(this, permission)
fun ComponentActivity.isNotificationEnabled(): Boolean = notificationsAllowed(this)

/** The step the user still has to take before Bluetooth can be used. */
enum class BluetoothStep {
    BLUETOOTH_REQUEST_PERMISSION,
    BLUETOOTH_RESTART_PERMISSION_DENIED,
    BLUETOOTH_RESTART_ANDROID_12,
    BLUETOOTH_RESTART_LOCATION_PERMISSION_DENIED,
    BLUETOOTH_REQUEST_LOCATION_PERMISSION,
}

/** Null when Bluetooth is ready. A denied permission needs the app settings from Android 12 on. */
val Context.bluetoothStep: BluetoothStep?
    get() = when (bluetoothState(this)) {
        BluetoothState.ENABLED -> null
        BluetoothState.DISABLED -> BluetoothStep.BLUETOOTH_REQUEST_PERMISSION
        BluetoothState.PERMISSION_DENIED -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            BluetoothStep.BLUETOOTH_RESTART_ANDROID_12
        } else {
            BluetoothStep.BLUETOOTH_RESTART_PERMISSION_DENIED
        }
        BluetoothState.LOCATION_PERMISSION_DENIED -> BluetoothStep.BLUETOOTH_RESTART_LOCATION_PERMISSION_DENIED
        BluetoothState.LOCATION_DISABLED -> BluetoothStep.BLUETOOTH_REQUEST_LOCATION_PERMISSION
    }
