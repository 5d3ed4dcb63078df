/*
 * Finds BLE peripherals advertising the configured service UUID, turns their advertisements into
 * per-device signal analytics, and opens GATT connections to them. scan() launches a ScanStarter
 * in a job whose scope comes from the current activity's lifecycle, or from the caller's context
 * when there is no activity. kickStartScannerIfPaused cancels and relaunches that job once
 * lastTimeSuccessScan is more than 15 seconds old. connect looks up the peripheral's scan results,
 * closes any client already held for its address, then connects under a 5 second timeout and
 * afterwards polls the link until it drops. The concurrent maps scannedPeripheral and gattClients,
 * the scanning job and the volatile isScanning flag are shared by all these paths.
 */
package blueid.access.sdk.services

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.os.Looper
import android.os.ParcelUuid
import androidx.activity.ComponentActivity
import androidx.annotation.RequiresPermission
import androidx.lifecycle.lifecycleScope
import blueid.access.sdk.data.BlueEventType
import blueid.access.sdk.data.BlueServiceData
import blueid.access.sdk.data.DeviceAnalytics
import blueid.access.sdk.pb.BlueCore
import blueid.access.sdk.services.bluetooth.BlueDevice
import blueid.access.sdk.services.bluetooth.BluetoothDeviceConnection
import blueid.access.sdk.utils.parseBlueBleManufacturerInfo
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Date
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Named
import javax.inject.Provider
import javax.inject.Singleton
import kotlin.coroutines.coroutineContext
import kotlin.jvm.internal.Ref
import kotlin.math.pow
import kotlin.math.sqrt
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import no.nordicsemi.android.kotlin.ble.client.main.callback.ClientBleGatt
import no.nordicsemi.android.kotlin.ble.core.BleDevice
import no.nordicsemi.android.kotlin.ble.core.scanner.BleScanFilter
import no.nordicsemi.android.kotlin.ble.core.scanner.BleScanResultData
import no.nordicsemi.android.kotlin.ble.core.scanner.BleScanResults
import no.nordicsemi.android.kotlin.ble.core.scanner.FilteredServiceUuid
import no.nordicsemi.android.kotlin.ble.scanner.BleScanner
import no.nordicsemi.android.kotlin.ble.scanner.aggregator.BleScanResultAggregator

/**
 * One injected instance, so every caller shares the same scan flag, scanning job, peripheral map
 * and client map.
 */
@Singleton
class BluetoothScannerService @Inject constructor(
    internal val context: Context,
    internal val logger: Logger,
    @param:Named("scannerDispatcher") private val dispatcher: CoroutineDispatcher,
    internal val serviceData: BlueServiceData,
    private val activityProvider: Provider<ComponentActivity?>
) : BlueEventListener {

    private val bluetoothManager =
        context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager

    /**
     * 5 seconds, which connect passes to withTimeoutOrNull as 5000 ms.
     */
    private val connectionTimeout: Duration = 5.toDuration(DurationUnit.SECONDS)

    /**
     * Volatile so that a flag cleared by stopScan on one thread is seen by scan and
     * kickStartScannerIfPaused running on others.
     */
    @Volatile
    internal var isScanning = false

    private val serviceUUID: ParcelUuid = serviceData.serviceParcelUuid

    /**
     * Created on first access, not when the service is constructed.
     */
    internal val scanner by lazy { BleScanner(context) }

    /**
     * Rebuilt from the map values on every read, so getBleDevice always searches the current scan
     * results.
     */
    private val bleScanResults: List<BleScanResults> get() = scannedPeripheral.values.map { it.scanResults }

    internal val filters =
        listOf(BleScanFilter(serviceUuid = FilteredServiceUuid(serviceUUID)))

    /**
     * Keyed by name, not address. Each new result for a known name replaces its scan results
     * and keeps the same BlueDevice.
     */
    internal val scannedPeripheral: ConcurrentHashMap<String, ScannedPeripheral> = ConcurrentHashMap()

    /**
     * Reset by scan; kickStartScannerIfPaused treats a value older than now minus 15 s as a
     * stalled scan.
     */
    internal var lastTimeSuccessScan = Date()

    /**
     * Kept so a new scan can wait for the previous job to end, and so stopScan and
     * kickStartScannerIfPaused can cancel it.
     */
    private var scanningJob: Job? = null

    /**
     * In milliseconds: 15000 ms is 15 seconds.
     */
    private val threshHoldTimeForLastScanResult = 15000L

    /**
     * Keyed by device address; connect and closeConnectedDevice close a client before removing its
     * entry.
     */
    internal val gattClients = ConcurrentHashMap<String, ClientBleGatt>()

    /**
     * Registered once per instance at construction, so blueEvent receives device removals from
     * then on.
     */
    init {
        BlueEventListenerManager.blueAddEventListener(this)
    }

    /**
     * Manufacturer info comes first from the parsed manufacturer-specific entries; every entry
     * that parses overwrites the previous one, so the last parsable entry wins and failures are
     * ignored. Only when none parses are the raw record bytes scanned. Nothing is updated when the
     * name is not in scannedPeripheral.
     */
    internal fun sendAnalyticsForPeripheral(deviceName: String, scanResults: BleScanResults) {
        var info: BlueCore.BlueBleManufacturerInfo? = null
        scanResults.lastScanResult?.scanRecord?.manufacturerSpecificData?.let { manufacturerSpecificData ->
            for (i in 0 until manufacturerSpecificData.size()) {
                // The key is the 16-bit company identifier, which the advertisement carries in
                // little-endian order ahead of the data.
                val key = manufacturerSpecificData.keyAt(i)
                val value = manufacturerSpecificData.valueAt(i).value
                // Prepend the manufacturer id so the parser sees the whole AD payload
                val bytes = toLittleEndianBytes(key) + value
                try {
                    info = bytes.parseBlueBleManufacturerInfo()
                } catch (_: Throwable) {
                }
            }
        }
        if (info == null) {
            info = readManufacturerInfo(scanResults)
        }
        // Parsing runs before this lookup, so an unknown name costs the parse but changes nothing.
        val peripheral = scannedPeripheral[deviceName] ?: return

        // Zero means fewer than two samples, or an average that truncates to 0, and in both cases
        // the highest RSSI seen is used instead.
        var rssi = calculateRssi(scanResults.scanResult)
        if (rssi == 0) {
            rssi = scanResults.highestRssi
        }
        // Prefers the result's own txPower, then the scan record's level, and falls back to 0.
        val txPower =
            scanResults.lastScanResult?.txPower ?: scanResults.lastScanResult?.scanRecord?.txPowerLevel ?: 0
        val device = peripheral.device
        // When the advertisement is an iBeacon with our UUID, the beacon's calibrated power byte
        // replaces txPower and the analytics are flagged.
        val (isBeacon, beaconTxPower) = isIBeacon(scanResults)
        if (isBeacon) {
            device.updateAdvertisement(DeviceAnalytics(rssi, beaconTxPower, info, flagged = true))
        } else {
            device.updateAdvertisement(DeviceAnalytics(rssi, txPower, info))
        }
    }

    /**
     * Returns at once while a scan is flagged as running. Otherwise it waits for any earlier job,
     * sets the flag and launches the scan, returning as soon as the job is launched rather than
     * when scanning ends.
     */
    @RequiresPermission(allOf = [Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT])
    suspend fun scan() {
        if (isScanning) {
            logger.info("ScannerService", "Already scanning")
            return
        }
        // A stopped scan's job ends before the new one starts, so its completion cannot stop the
        // new scan.
        scanningJob?.join()

        // Set before launching, so a later call returns at the check above.
        isScanning = true
        // Restarts the staleness clock, so kickStartScannerIfPaused does not restart a scan that
        // has only just begun.
        lastTimeSuccessScan = Date()
        runWithScope {
            ScanStarter(this@BluetoothScannerService).start()
        }
    }

    /**
     * With an activity, the job is a child of its lifecycleScope and is cancelled when that
     * lifecycle is destroyed. Without one, the new SupervisorJob replaces the caller's Job, so
     * cancelling the caller does not cancel the scan.
     */
    private suspend fun runWithScope(runnable: suspend CoroutineScope.() -> Unit) {
        val activity = activityProvider.get()
        val scopeContext = activity?.lifecycleScope?.coroutineContext
            ?: (coroutineContext + SupervisorJob())

        // Adding the injected dispatcher overrides whatever dispatcher the chosen context carried.
        scanningJob = CoroutineScope(scopeContext + dispatcher).launch {
            runnable()
        }
    }

    /**
     * Tries the map key as deviceId, then as address, then a linear search that matches the
     * advertised name, the stored connection's deviceId or the scan-result address. The search
     * casts every stored device to BluetoothDeviceConnection.
     */
    fun getScannedPeripheral(peripheral: BlueDevice): ScannedPeripheral? {
        return scannedPeripheral[peripheral.getDeviceInfo().deviceId]
            ?: scannedPeripheral[peripheral.address]
            ?: scannedPeripheral.values.firstOrNull {
                it.scanResults.advertisedName == peripheral.getDeviceInfo().deviceId
                        || ((it.device as BluetoothDeviceConnection).getDeviceInfo().deviceId == peripheral.getDeviceInfo().deviceId)
                        || (it.scanResults.device.address == peripheral.address)
            }
    }

    fun getScannedPeripheralByName(name: String): ScannedPeripheral? {
        return scannedPeripheral[name]
    }

    /**
     * Builds a new connection object on each call and stores nothing.
     */
    internal fun getDevice(deviceId: String, address: String): BlueDevice {
        return BluetoothDeviceConnection(logger, this, deviceId, address)
    }

    /**
     * Each AD structure is a length byte, a type byte and length minus 1 data bytes, so the next
     * one starts length plus 1 bytes later. For example, with length 20 at i = 0 the type is at 1,
     * the data is copyOfRange(2, 21), which is 19 bytes, and the next structure starts at i = 21.
     */
    private fun readManufacturerInfo(scanResult: BleScanResults): BlueCore.BlueBleManufacturerInfo? {
        val bytes = scanResult.lastScanResult?.scanRecord?.bytes?.value
        if (bytes != null) {

            var i = 0
            while (i < bytes.size) {
                val fieldLength = bytes[i].toInt() and 0xFF
                // A zero length byte ends the walk, since the remaining bytes are treated as
                // padding.
                if (fieldLength <= 0) break // Invalid field, stop parsing
                if (i + 1 >= bytes.size) break // Truncated field, stop parsing
                val fieldType = bytes[i + 1].toInt() and 0xFF
                // Check if it's Manufacturer Specific Data (0xFF)
                // The payload after the type byte must be exactly 19 bytes. copyOfRange below
                // yields fieldLength - 1 bytes, starting after the type byte.
                if (fieldType == 0xFF && fieldLength - 1 == BLUE_BLE_MANUFACTURER_DATA_SIZE) {
                    try {
                        // If a structure runs past the end of the array, copyOfRange throws, the
                        // catch swallows it and the loop moves on.
                        val data = bytes.copyOfRange(i + 2, i + 1 + fieldLength)
                        return data.parseBlueBleManufacturerInfo()
                    } catch (_: Throwable) {
                    }
                }
                i += (fieldLength + 1) // Move to the next AD structure
            }
        }
        return null
    }

    /**
     * For example, 0x1234 becomes [0x34, 0x12]; because of toShort, any bits above 16 are dropped.
     */
    private fun toLittleEndianBytes(value: Int): ByteArray {
        // Convert the 16-bit integer (e.g., 0x4C00) to little-endian byte array
        val byteBuffer = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN)
        byteBuffer.putShort(value.toShort())
        return byteBuffer.array()
    }


    /**
     * Looks for a manufacturer entry that starts with the iBeacon prefix bytes and whose UUID
     * equals the configured iBeaconUUID. It returns true with the entry's last byte as tx power,
     * or (false, 0) when no entry matches or there is no manufacturer data.
     */
    private fun isIBeacon(scanResult: BleScanResults): Pair<Boolean, Int> {
        val IBEACON_PREFIX = byteArrayOf(0x02, 0x15)
        val iBeaconUUID = serviceData.iBeaconUUID

        val manufacturerSpecificData = scanResult.lastScanResult?.scanRecord?.manufacturerSpecificData
            ?: return Pair((false), 0)

        for (i in 0 until manufacturerSpecificData.size()) {
            val key = manufacturerSpecificData.keyAt(i)
            val manufacturerData = manufacturerSpecificData.valueAt(i)
            if (manufacturerData.value.size < IBEACON_PREFIX.size) {
                continue
            }
            if (manufacturerData.value.copyOfRange(0, 2).contentEquals(IBEACON_PREFIX)) {
                val uuid = extractUuidFromAdvertisementData(manufacturerData.value)
                if (uuid != null && uuid == iBeaconUUID) {
                    // toInt sign-extends the byte, so 0xC5 becomes -59.
                    val txPower = manufacturerData.value[manufacturerData.size - 1].toInt()
                    return Pair(true, txPower)
                }
            }
        }

        return Pair(false, 0)
    }

    /**
     * Bytes 2 to 9 become the most significant long and bytes 10 to 17 the least significant, both
     * read big-endian. Data shorter than 18 bytes makes copyOfRange throw, and the function
     * returns null.
     */
    private fun extractUuidFromAdvertisementData(data: ByteArray): UUID? {
        return try {
            val uuidBytes1 = data.copyOfRange(2, 10)
            val uuid1 = uuidBytes1.fold(0L) { acc, byte ->
                (acc shl 8) or (byte.toLong() and 0xFF) // Convert byte to unsigned Long
            }

            val uuidBytes2 = data.copyOfRange(10, 18)
            val uuid2 = uuidBytes2.fold(0L) { acc, byte ->
                (acc shl 8) or (byte.toLong() and 0xFF) // Convert byte to unsigned Long
            }
            UUID(uuid1, uuid2)
        } catch (ex: IndexOutOfBoundsException) {
            null
        }
    }

    /**
     * Computes the mean and population standard deviation, keeps samples within one deviation of
     * the mean and returns their average truncated toward zero. For example, -60, -62 and -70 give
     * a mean of -64 and a deviation of about 4.32, so -60 and -62 are kept and the result is -61.
     * Equal samples have a deviation of 0 and are all kept.
     */
    private fun calculateRssi(scanResult: List<BleScanResultData>): Int {
        if (scanResult.size <= 1) {
            return 0
        }
        val rssiValues = scanResult.map { it.rssi.toDouble() }
        val mean = rssiValues.average()
        val stdDeviation = sqrt(rssiValues.map { (it - mean).pow(2) }.sum() / rssiValues.size)

        val filteredRssi = scanResult.filter { kotlin.math.abs(it.rssi - mean) <= stdDeviation }

        val average = filteredRssi.map { it.rssi.toDouble() }.average()
        return average.toInt()
    }

    fun stillScanning(): Boolean {
        return isScanning
    }

    @SuppressLint("MissingPermission")
    suspend fun scanBlocking() {
        try {
            scan()
        } catch (e: Throwable) {
            stopScan()
        }
    }

    @SuppressLint("MissingPermission")
    suspend fun kickStartScannerIfPaused() {
        if (!isScanning) {
            return
        }
        val dateTimeDiff = Date().time - threshHoldTimeForLastScanResult
        if (dateTimeDiff <= lastTimeSuccessScan.time) {
            return;
        }
        logger.info("ScannerService", "Forcible Scanning Triggered because last time active scanned $lastTimeSuccessScan")
        // Cancel previous running job
        scanningJob?.cancel(CancellationException("Scanner is already running but most probably paused"))
        // Clearing isScanning is what lets the following scan pass its early-return check, and
        // scan then joins the cancelled job before relaunching.
        stopScan()
        delay(1000)
        scanBlocking()
    }

    /**
     * Cancellation is cooperative, so the old job may still be ending when this returns; scan
     * joins it before starting again.
     */
    fun stopScan() {
        logger.info("ScannerService", "Scanning Stopped")
        isScanning = false
        scanningJob?.cancel()
    }

    /**
     * Returns a fresh connection built from the stored one's deviceId and address, not the stored
     * object itself. When nothing is found, it may restart a stalled scan before returning null.
     */
    suspend fun getBlueDevice(deviceId: String): BlueDevice? {
        logger.info("ScannerService", "getBlueDevice: $deviceId")
        val device = getScannedPeripheralByName(deviceId)?.let {
            val connection = it.device as BluetoothDeviceConnection
            BluetoothDeviceConnection(logger, this, connection.getDeviceInfo().deviceId, connection.address)
        }
        if (device == null) {
            logger.info("ScannerService", "Device not found might be out of scanning: $deviceId")
            kickStartScannerIfPaused()
        }
        return device
    }

    fun getBleDevice(deviceId: String): BleDevice? {
        // Matches by advertised device name or by address, and returns the first match in map
        // iteration order.
        return bleScanResults.find { it.device.name == deviceId || it.device.address == deviceId }?.device
    }

    @RequiresPermission(android.Manifest.permission.BLUETOOTH_CONNECT)
    suspend fun connect(peripheral: BlueDevice): BlockingTransport? {
        // This scope owns the connection and its monitor; cancelling it ends both.
        val connection = CoroutineScope(SupervisorJob())
        val result =
            getScannedPeripheral(peripheral)?.scanResults ?: run {
                logger.warn("ScannerService", "Device not found: ${peripheral.getDeviceInfo().deviceId}")
                throw IllegalStateException("Device is not nearby")
            }
        val name = result.device.name ?: result.advertisedName
        logger.info(
            "ScannerService",
            "Trying to connect: device: $name Peripheral: ${peripheral.getDeviceInfo().deviceId} ${Thread.currentThread()}"
        )
        var gatt: ClientBleGatt? = null

        // Works on the local gatt variable, while the member function of the same name works
        // through a Ref.
        fun closeForcibleConnection(exception: CancellationException?) {
            logger.info("ScannerService", "closeForcibleConnection ${exception?.message}")
            gatt?.disconnect()
            gatt?.clearServicesCache()
            gatt?.close()
            gatt = null
            exception?.let {
                connection.cancel(it)
            }
            gattClients.remove(result.device.address)
        }

        // A client already stored for this address is closed and removed before a new connection
        // is made.
        gattClients[result.device.address]?.let {
            logger.info("ScannerService", "Already connected: ${result.device.name}")
            gatt = it
            closeForcibleConnection(null)
        }
        val connectedDevice = bluetoothManager.getConnectedDevices(BluetoothProfile.GATT)
        if (connectedDevice.isNotEmpty()) {
            logger.info("ScannerService", "Total Connected GATT devices: ${connectedDevice.size}")
            connectedDevice.forEach { d ->
                logger.info("ScannerService", "Connected GATT device: ${d.address}")
                if (d.address == result.device.address || d.name == result.device.name) {
                    logger.info("ScannerService", "Device is already connected: ${result.device.name}")
                    // By this point gatt is null, so this call only removes any gattClients entry
                    // for the address.
                    closeForcibleConnection(null)
                }
            }
        }

        // Only logged; server connections do not change the flow.
        val serverDevices = bluetoothManager.getConnectedDevices(BluetoothProfile.GATT_SERVER)
        logger.info("ScannerService", "Total Connected GAT SERVER devices: ${serverDevices.size}")
        val connectionContext = connection.coroutineContext
        val timeoutMillis = connectionTimeout.inWholeMilliseconds
        // Checked after the cleanup above but before any connection attempt.
        require(!Looper.getMainLooper().isCurrentThread) { "Cannot run on main thread" }
        // Null after 5 s leads to cleanup and a CancellationException to the caller.
        // The client is handed out through this reference even when connecting times out.
        val gattRef = Ref.ObjectRef<ClientBleGatt?>()
        // res pairs the value that is returned with an object whose isConnected flag the monitor
        // below polls.
        val res = withTimeoutOrNull(timeoutMillis) {
            interruptibleConnect(connectionContext, this@BluetoothScannerService, result, connection, gattRef)
        }
        gatt = gattRef.element
        if (res != null) {
            connection.launch {
                // Polls once a second. On disconnect, cleanup removes the client from
                // gattClients and cancels the scope, including this loop.
                while (res.second.isConnected) {
                    delay(1000)
                }
                closeForcibleConnection(CancellationException("Connection lost"))
            }
            val connectedName = result.device.name ?: result.advertisedName
            logger.info("ScannerService", "Connected: $connectedName")
            return res.first
        } else {
            // Cleanup cancels the connection scope and closes whatever client gattRef held when
            // the timeout hit.
            val exception = CancellationException("Connection timeout")
            closeForcibleConnection(exception)
            throw exception
        }
    }

    // The same cleanup for a client held in a reference, as connecting and the connection monitor use it.
    internal fun closeForcibleConnection(gatt: Ref.ObjectRef<ClientBleGatt?>, result: BleScanResults, connection: CoroutineScope, exception: CancellationException?) {
        logger.info("ScannerService", "closeForcibleConnection ${exception?.message}")
        gatt.element?.disconnect()
        gatt.element?.clearServicesCache()
        gatt.element?.close()
        gatt.element = null
        exception?.let {
            connection.cancel(it)
        }
        gattClients.remove(result.device.address)
    }

    @SuppressLint("MissingPermission")
    internal suspend fun flushCache(id: String) {
        val bleScannedResults = getScannedPeripheralByName(id)
        if (bleScannedResults != null) {
            val connection = CoroutineScope(coroutineContext)
            val gatt = ClientBleGatt.connect(
                context,
                bleScannedResults.scanResults.device,
                connection
            )
            // Only logged; the cache is cleared and the client closed either way.
            if (!gatt.isConnected) {
                logger.info("ScannerService", "Not simple connected: ${bleScannedResults.device.getDeviceInfo().deviceId}")
            }
            gatt.clearServicesCache()
            gatt.disconnect()
            gatt.close()
            connection.cancel()
        }
    }

    @SuppressLint("MissingPermission")
    fun resetCache(deviceId: String) {
        val connection = CoroutineScope(dispatcher + SupervisorJob())
        connection.launch {
            flushCache(deviceId)
        }
    }

    /**
     * An unknown address is a no-op; a client is closed before its entry is removed.
     */
    fun closeConnectedDevice(address: String) {
        gattClients[address]?.let {
            it.disconnect()
            it.clearServicesCache()
            it.close()
            gattClients.remove(address)
        }
    }

    /**
     * Removes by deviceId used as the map key, so only an entry whose name key equals that id is
     * dropped.
     */
    override fun blueEvent(event: BlueEventType) {
        if (event is BlueEventType.DeviceRemoved) {
            val id = event.data.deviceId
            logger.info("ScannerService", "Device removed: $id")
            scannedPeripheral.remove(id)
        }
    }

    companion object {
        /**
         * Checked in readManufacturerInfo against the length byte minus the type byte, so the
         * matching length byte is 20.
         */
        private const val BLUE_BLE_MANUFACTURER_DATA_SIZE = 19
    }


}
