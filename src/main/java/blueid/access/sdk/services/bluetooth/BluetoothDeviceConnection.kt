/*
 * Represents one Bluetooth peripheral as a BlueDevice and keeps its protobuf device info up to
 * date from advertisement analytics. connect opens a BlockingTransport session through the scanner
 * service and wraps this device in a BlueSpConnection. writeBytes, transmit, receive and
 * getMaxSize all rely on that session or connection, so connect must run before them. disconnect
 * tears down the SP connection and the GATT client, then tells the scanner service to drop the
 * address. It also runs on its own whenever the session's coroutine job completes.
 */
package blueid.access.sdk.services.bluetooth

import blueid.access.sdk.core.BlueError
import blueid.access.sdk.core.BlueTerminalError
import blueid.access.sdk.core.sp.BlueSpConnection
import blueid.access.sdk.data.DeviceAnalytics
import blueid.access.sdk.pb.BlueCore
import blueid.access.sdk.pb.BlueSDK
import blueid.access.sdk.services.BlockingTransport
import blueid.access.sdk.services.BluetoothScannerService
import blueid.access.sdk.services.Logger
import blueid.access.sdk.utils.I18nHolder
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.nio.ByteBuffer
import java.util.Date
import java.util.concurrent.CancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.job

class BluetoothDeviceConnection(
    private val logger: Logger,
    private val scannerService: BluetoothScannerService,
    deviceId: String,
    override val address: String,
) : BlueDevice() {

    /**
     * Set to the current time each time an advertisement is applied.
     */
    private var lastUpdated: Date? = null

    /**
     * Starts with zero distance, RSSI and TX power so getDeviceInfo has data before any
     * advertisement arrives.
     */
    private var deviceInfo: BlueSDK.BlueDeviceInfo? = BlueSDK.BlueDeviceInfo.newBuilder()
        .setDeviceId(deviceId)
        .setDeviceType(BlueSDK.BlueDeviceType.BluetoothDevice)
        .setDistanceMeters(0.0f)
        .setBluetooth(
            BlueSDK.BlueDeviceDetailsBluetooth.newBuilder()
            .setRssi(0)
            .setTxPower(0)
            .setIsIBeacon(false)
            .build())
        .build()

    private var session: BlockingTransport? = null

    override fun getDeviceInfo(): BlueSDK.BlueDeviceInfo {
        return deviceInfo ?: BlueSDK.BlueDeviceInfo.getDefaultInstance()
    }

    override fun updateAdvertisement(analytics: DeviceAnalytics) {
        logger.info("BluetoothDevice", "Analytics: for ${getDeviceInfo().deviceId} : $analytics")
        logger.info("BluetoothDevice", "ManufactureData: for ${getDeviceInfo().deviceId} : ${analytics.manufacturerInfo}")
        // toBuilder keeps the existing fields, so manufacturer info from an earlier advertisement
        // stays in place when this one has none.
        deviceInfo?.let { deviceInfo ->
            this.deviceInfo = deviceInfo
                .toBuilder()
                ?.setDistanceMeters(analytics.estimateDistance())
                ?.setBluetooth(
                    deviceInfo.bluetooth.toBuilder()
                        .setRssi(analytics.rssi)
                        .setTxPower(analytics.txPower)
                        .setIsIBeacon(analytics.flagged)
                        .build(),
                )
                ?.also { builds ->
                    analytics.manufacturerInfo?.let { info ->
                        builds.setManufacturerInfo(info)
                    }
                }
                ?.build()
            lastUpdated = Date()
        }
    }

    override suspend fun connect(): BluetoothDeviceConnection {
        session = scannerService.connect(this)
        // The callback runs when the job completes for any reason (normal end, failure or
        // cancellation), so the device is always torn down when the transport ends.
        session?.scope?.coroutineContext?.job?.invokeOnCompletion { exception: Throwable? ->
            exception?.let { ex -> logger.warn("BluetoothDevice", "Connection completed with reason: ${ex.message}") }
            logger.info("BluetoothDevice", "Connection completed: $this")
            // When disconnect itself cancelled the scope, this runs a second teardown pass in
            // which the scope is already inactive.
            this.disconnect()
        }
        // Created only after the session is stored, because the SP connection works through this
        // device.
        this.connection = BlueSpConnection(this)
        return this
    }

    override fun disconnect() {
        logger.info("BluetoothDevice", "Disconnecting: ${getDeviceInfo().deviceId}")
        connection?.cleanup()
        session?.apply {
            with(connectionLink) {
                client.clearServicesCache()
                client.disconnect()
                client.close()
                // The check avoids cancelling a scope that has already completed.
                if (scope.isActive) { scope.cancel(CancellationException("Due to request to close connection")) }
            }
        }
        scannerService.closeConnectedDevice(address)
    }

    /**
     * Encodes the message and sends it over the SP connection with a 4096-byte reply buffer. It
     * then checks the return code and parses the reply as a length-delimited BlueSPResult. It
     * returns the result's data bytes, or null only when that data is null.
     */
    override fun writeBytes(value: ByteArray): ByteArray? {
        connection?.let { ble: BlueSpConnection ->
            val returnCode = ByteBuffer.allocateDirect(2)
            try {
                val encodedData = I18nHolder.encodeMsg(value)
                val inBuf = ByteBuffer.allocateDirect(4096)
                val outBuf = ByteBuffer.allocateDirect(encodedData.size)
                outBuf.put(encodedData)
                outBuf.let { buf ->
                    ble.sendRequest(getDeviceInfo().deviceId, buf, inBuf, returnCode).let { res ->
                        val s = I18nHolder.toReturnCode(res)
                        I18nHolder.checkReturnCode(s)
                        // Copies whatever bytes sendRequest left between the reply buffer's
                        // position and limit.
                        val eBytes = ByteArray(inBuf.remaining())
                        inBuf.get(eBytes)
                        val blueResult = try {
                            BlueCore.BlueSPResult::class.java.getDeclaredMethod(
                                "parseDelimitedFrom",
                                InputStream::class.java
                            ).invoke(null, ByteArrayInputStream(eBytes)) as BlueCore.BlueSPResult
                        } catch (e: Throwable) {
                            // Any parse failure, including one from reflection, surfaces as
                            // InvalidArguments.
                            throw BlueError(BlueCore.BlueReturnCode.InvalidArguments, "Error decoding message")
                        }
                        blueResult.data?.let { return it.toByteArray() }
                    }
                }
            } catch (e: Throwable) {
                // The device reports its status code in the two-byte return buffer
                if (e is BlueError && e.returnCode == BlueCore.BlueReturnCode.SPErrorStatusCode) {
                    // getShort reads from the current position, so the position is reset to zero
                    // first. It reads big-endian by default; for example, bytes 0x00 0x05 give 5,
                    // which is mapped through forNumber.
                    returnCode.rewind()
                    throw BlueTerminalError(BlueCore.BlueReturnCode.forNumber(returnCode.getShort().toInt()))
                }
                else throw e
            }
            // Without a connection, the let block is skipped and the InvalidState error below is
            // thrown.
            return null
        } ?: throw BlueError(BlueCore.BlueReturnCode.InvalidState, "Device doesn't have a connection")
    }

    override fun getMaxSize(): Int {
        logger.info("BluetoothDevice","getMaxSize ${session?.connectionLink?.mtu}")
        // The link MTU is the limit; without a session this throws instead of returning a size.
        return session?.connectionLink?.mtu ?: throw IllegalStateException("Not connected while communicating with device")
    }

    override fun receive(): ByteArray? {
        logger.info("BluetoothDevice","receive for: $this")
        // Throws both when there is no session and when read returns null.
        return session?.read() ?: throw IllegalStateException("Not connected while communicating with device")
    }

    override fun transmit(data: ByteBuffer) {
        logger.info("BluetoothDevice","transmit for: $this")
        // Does nothing when there is no session, unlike receive and getMaxSize, which throw.
        session?.write(data)
    }

    override fun toString(): String {
        return getDeviceInfo().toString()
    }
}
