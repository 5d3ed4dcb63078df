/*
 * Stands in for the door terminal's bootloader (part of the door terminal stand-in, test-side): the
 * device in bootloader mode that the Nordic DFU library (no.nordicsemi.android:dfu, the real
 * library) brings a new firmware image to. The library talks to it through android.bluetooth
 * (BluetoothDevice.connectGatt), so it answers at that level: the BluetoothGatt shadow below,
 * registered in robolectric.properties, hands a GATT client whose device is a target's address to
 * that target; other clients keep Robolectric's own GATT shadow.
 *
 * The target plays the Secure DFU service (0xFE59) from the public Nordic protocol: a control point
 * (write, notify, with its CCCD) and a packet characteristic (write without response). It connects,
 * agrees on an MTU (packets must fit it) and sends control point responses (0x60, request op code,
 * result, data) only once notifications are enabled. Op codes: 0x06 select (max size, offset and
 * CRC32 of what it holds of that object type), 0x01 create (a command object or a data object of
 * at most its max size; data only after an executed init packet), 0x02 set PRN, 0x03 calculate
 * checksum (offset and CRC32 of the bytes it received of the current type), 0x04 execute (only a
 * complete object). PRN notifications come every PRN packets. The init packet (the command object)
 * is the image's size (4 bytes, little-endian) and SHA-256, as the backend stand-in builds it; the
 * data objects executed make up the image, and once it has the size it checks the hash, then
 * disconnects and hands the image to the terminal, which restarts with it.
 */
package blueid.access.sdk.terminal

import android.app.Service
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattCharacteristic.PERMISSION_READ
import android.bluetooth.BluetoothGattCharacteristic.PERMISSION_WRITE
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothStatusCodes
import blueid.access.sdk.dfu.DfuUuids
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.zip.CRC32
import no.nordicsemi.android.kotlin.ble.core.data.BleGattConsts
import no.nordicsemi.android.dfu.DfuBaseService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowBluetoothGatt

class DfuTarget(val address: String, private val installed: (ByteArray) -> Unit) {
    private val controlPoint = BluetoothGattCharacteristic(CONTROL_POINT, PROPERTY_WRITE or PROPERTY_NOTIFY, PERMISSION_WRITE).apply {
        addDescriptor(BluetoothGattDescriptor(BleGattConsts.NOTIFICATION_DESCRIPTOR, PERMISSION_READ or PERMISSION_WRITE))
    }
    private val packet = BluetoothGattCharacteristic(PACKET, PROPERTY_WRITE_NO_RESPONSE, PERMISSION_WRITE)
    val service = BluetoothGattService(DfuUuids.dfuServiceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
        addCharacteristic(controlPoint)
        addCharacteristic(packet)
    }

    // GATT events reach the client from here, after its own call returned, in the order they happen
    private val work = Executors.newSingleThreadScheduledExecutor { Thread(it, "dfu-target-$address").apply { isDaemon = true } }
    private lateinit var gatt: BluetoothGatt
    private lateinit var callback: BluetoothGattCallback
    private var mtu = 23
    private var notifying = false
    private var prn = 0
    private var packets = 0

    /** The command object received (the init packet once executed) and the data received. */
    private var command = ByteArray(0)
    private val data = ByteArrayOutputStream()
    private var initPacket: ByteBuffer? = null
    /** The object being received: its type, where it starts in that type's bytes and its size. */
    private var type = 0
    private var start = 0
    private var size = -1

    fun start(): DfuTarget = also { targets[address] = it }

    fun close() {
        targets.remove(address)
        work.shutdownNow()
    }

    internal fun connect(gatt: BluetoothGatt, callback: BluetoothGattCallback) {
        this.gatt = gatt
        this.callback = callback
        work.schedule({ callback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED) }, 50, TimeUnit.MILLISECONDS)
    }

    // Once the target has reset, the client is disconnected already
    internal fun disconnect() {
        if (!work.isShutdown) work.execute {
            callback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED)
        }
    }

    internal fun requestMtu(requested: Int) = work.execute {
        mtu = minOf(requested, MAX_MTU)
        callback.onMtuChanged(gatt, mtu, BluetoothGatt.GATT_SUCCESS)
    }

    internal fun writeDescriptor(descriptor: BluetoothGattDescriptor, value: ByteArray) = work.execute {
        if (descriptor.uuid == BleGattConsts.NOTIFICATION_DESCRIPTOR) notifying = value.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
        callback.onDescriptorWrite(gatt, descriptor, BluetoothGatt.GATT_SUCCESS)
    }

    internal fun write(characteristic: BluetoothGattCharacteristic, value: ByteArray): Int {
        if (characteristic.uuid == PACKET && value.size > mtu - 3) return BluetoothStatusCodes.ERROR_UNKNOWN
        work.execute {
            if (characteristic.uuid == PACKET) {
                if (type == OBJECT_COMMAND) command += value else data.write(value)
                callback.onCharacteristicWrite(gatt, characteristic, BluetoothGatt.GATT_SUCCESS)
                if (prn > 0 && ++packets == prn) {
                    packets = 0
                    respond(OP_CHECKSUM, SUCCESS, checksum())
                }
            } else {
                callback.onCharacteristicWrite(gatt, characteristic, BluetoothGatt.GATT_SUCCESS)
                control(ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN))
            }
        }
        return BluetoothStatusCodes.SUCCESS
    }

    private fun received(type: Int) = if (type == OBJECT_COMMAND) command else data.toByteArray()

    private fun checksum(type: Int = this.type): ByteArray = received(type).let {
        ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(it.size).putInt(CRC32().apply { update(it) }.value.toInt()).array()
    }

    private fun control(request: ByteBuffer) {
        when (val op = request.get().toInt()) {
            OP_SELECT -> request.get().toInt().let { type ->
                respond(op, SUCCESS, ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(maxSize(type)).array() + checksum(type))
            }
            OP_CREATE -> {
                val type = request.get().toInt()
                val size = request.int
                when {
                    size > maxSize(type) -> respond(op, INSUFFICIENT_RESOURCES)
                    type == OBJECT_DATA && initPacket == null -> respond(op, OPERATION_NOT_PERMITTED)
                    else -> {
                        if (type == OBJECT_COMMAND) command = ByteArray(0)
                        this.type = type
                        this.start = received(type).size
                        this.size = size
                        respond(op, SUCCESS)
                    }
                }
            }
            OP_PRN -> {
                prn = request.short.toInt() and 0xFFFF
                packets = 0
                respond(op, SUCCESS)
            }
            OP_CHECKSUM -> respond(op, SUCCESS, checksum())
            OP_EXECUTE -> execute()
            else -> respond(op, OP_CODE_NOT_SUPPORTED)
        }
    }

    private fun execute() {
        if (received(type).size - start != size) return respond(OP_EXECUTE, OPERATION_NOT_PERMITTED)
        if (type == OBJECT_COMMAND) {
            initPacket = ByteBuffer.wrap(command).order(ByteOrder.LITTLE_ENDIAN)
            return respond(OP_EXECUTE, SUCCESS)
        }
        val init = initPacket!!
        val image = data.toByteArray()
        if (image.size < init.getInt(0)) return respond(OP_EXECUTE, SUCCESS)
        val hash = init.array().copyOfRange(4, 36)
        if (image.size != init.getInt(0) || !MessageDigest.getInstance("SHA-256").digest(image).contentEquals(hash)) {
            return respond(OP_EXECUTE, OPERATION_FAILED)
        }
        respond(OP_EXECUTE, SUCCESS)
        // The bootloader activates the image, which takes it a while, and resets. The DFU library
        // counts a disconnect that comes before it has read this response as a lost link and
        // connects again, to a bootloader that is gone by then.
        work.schedule({
            callback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED)
            close()
            installed(image)
        }, 1, TimeUnit.SECONDS)
    }

    private fun maxSize(type: Int) = if (type == OBJECT_COMMAND) 256 else 4096

    private fun respond(op: Int, result: Int, data: ByteArray = ByteArray(0)) {
        if (!notifying) return
        val value = byteArrayOf(OP_RESPONSE.toByte(), op.toByte(), result.toByte()) + data
        controlPoint.value = value
        callback.onCharacteristicChanged(gatt, controlPoint, value)
    }

    companion object {
        /** The targets in bootloader mode, by the address they advertise. */
        internal val targets = ConcurrentHashMap<String, DfuTarget>()

        val CONTROL_POINT: UUID = UUID.fromString("8ec90001-f315-4f60-9fb8-838830daea50")
        val PACKET: UUID = UUID.fromString("8ec90002-f315-4f60-9fb8-838830daea50")
        private const val MAX_MTU = 247

        private const val OP_CREATE = 0x01
        private const val OP_PRN = 0x02
        private const val OP_CHECKSUM = 0x03
        private const val OP_EXECUTE = 0x04
        private const val OP_SELECT = 0x06
        private const val OP_RESPONSE = 0x60
        private const val OBJECT_COMMAND = 0x01
        private const val OBJECT_DATA = 0x02
        private const val OP_CODE_NOT_SUPPORTED = 0x02
        private const val SUCCESS = 0x01
        private const val INSUFFICIENT_RESOURCES = 0x04
        private const val OPERATION_NOT_PERMITTED = 0x08
        private const val OPERATION_FAILED = 0x0A
    }
}

/** Routes a GATT client whose device is a DFU target's address to that target. */
@Implements(BluetoothGatt::class)
class ShadowDfuTargetGatt : ShadowBluetoothGatt() {
    @RealObject
    private lateinit var gatt: BluetoothGatt
    private var target: DfuTarget? = null

    // connectGatt hands the client its callback: a target connects it
    override fun setGattCallback(callback: BluetoothGattCallback) {
        super.setGattCallback(callback)
        target = DfuTarget.targets[gatt.device.address]?.also {
            addDiscoverableService(it.service)
            allowCharacteristicNotification(it.service.getCharacteristic(DfuTarget.CONTROL_POINT))
            it.connect(gatt, callback)
        }
    }

    @Implementation
    override fun requestMtu(mtu: Int): Boolean = target?.run { requestMtu(mtu); true } ?: super.requestMtu(mtu)

    @Implementation
    override fun disconnect() {
        target?.disconnect() ?: super.disconnect()
    }

    @Implementation
    override fun writeDescriptor(descriptor: BluetoothGattDescriptor): Boolean =
        target?.run { writeDescriptor(descriptor, descriptor.value); true } ?: super.writeDescriptor(descriptor)

    @Implementation
    override fun writeCharacteristic(characteristic: BluetoothGattCharacteristic): Boolean =
        target?.run { write(characteristic, characteristic.value) == BluetoothStatusCodes.SUCCESS } ?: super.writeCharacteristic(characteristic)

    @Implementation
    override fun writeCharacteristic(characteristic: BluetoothGattCharacteristic, value: ByteArray, writeType: Int): Int =
        target?.write(characteristic, value) ?: super.writeCharacteristic(characteristic, value, writeType)
}

/**
 * The host's side of the DFU: Android starts the service that DfuServiceInitiator asks for, which
 * Robolectric only records. This starts each recorded DFU service intent as Android would; the
 * service's work runs on its own thread.
 */
fun startRequestedDfuServices() {
    generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedService }.forEach { intent ->
        val service = Class.forName(intent.component!!.className)
        @Suppress("UNCHECKED_CAST")
        if (DfuBaseService::class.java.isAssignableFrom(service)) {
            Robolectric.buildService(service as Class<out Service>, intent).create().startCommand(0, 1)
        }
    }
}
