/*
 * Stands in for a door terminal (a BLE device) that the SDK finds by scanning and opens with the
 * tokens it stores. Own code, test-side (not part of the SDK jar), built on Nordic kotlin-ble's
 * mock support: a GATT server registered and advertised through MockEngine, so the SDK's scanner
 * and GATT client reach it as they would a real terminal.
 *
 * It advertises the SDK's service UUID (from the native stand-in's getServiceData), its device
 * id as name and 19 manufacturer bytes (company id 0xFFFF, hardware type, application version,
 * battery level: the layout blueSPManfDataExt decodes). The phone writes request frames to TX
 * (write without response) and gets reply frames as RX notifications, framed as the native
 * stand-in's sendRequest frames them: a request is a 4-byte big-endian length and a BlueSPToken;
 * a reply a 4-byte big-endian length, a 2-byte big-endian status (BlueReturnCode number) and the
 * reply data.
 *
 * It checks each token's device id and validity against its own id and clock, then answers from
 * the state it keeps: OSS access tokens are granted when the terminal offers the token's access
 * type (the lock state toggles for Toggle), each access is logged as an event, and EV_CLEAR
 * clears that log. The device commands a token carries (data: the delimited request message)
 * work on that state too: STATUS reports it; UPDATE sets the clock (which ends the factory state)
 * and the configuration; EV_QUERY/SL_QUERY read the event and system logs from a sequence id,
 * EV_CLEAR/SL_CLEAR empty them; BL_DEPLOY/BL_CLEAR set and clear the blacklist; AVRINF reports the
 * AVR version (and the bytes written of an update under way); AVR_BEG, AVR_UPD and AVR_END write an
 * AVR image (its first three bytes are its major, minor and build version, which AVR_END takes on);
 * PING reports the application version; PROVI keeps the provisioning it is given; RESET returns to
 * the factory state and SETTINGS to the default configuration. BOOTLD starts its bootloader: it
 * stops advertising as the door and advertises the DFU service (DfuUuids.dfuServiceUuid) under a
 * bootloader address of its own, where a DfuTarget takes a firmware image; once it has one, the
 * terminal restarts as the door with the image's version (its first three bytes: major, minor,
 * build) as application version.
 * UPDATE, RESET, SETTINGS and AVR_END restart the terminal: it is off the air for a moment. It
 * writes its own system log entries.
 */
package blueid.access.sdk.terminal

import android.bluetooth.BluetoothGattCharacteristic.PERMISSION_READ
import android.bluetooth.BluetoothGattCharacteristic.PERMISSION_WRITE
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
import android.os.ParcelUuid
import blueid.access.sdk.dfu.DfuUuids
import blueid.access.sdk.pb.BlueCore
import blueid.access.sdk.pb.BlueLock
import blueid.access.sdk.pb.BlueSystem
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.time.Clock
import java.time.LocalDateTime
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import no.nordicsemi.android.kotlin.ble.core.ClientDevice
import no.nordicsemi.android.kotlin.ble.core.MockServerDevice
import no.nordicsemi.android.kotlin.ble.core.advertiser.BleAdvertisingConfig
import no.nordicsemi.android.kotlin.ble.core.advertiser.BleAdvertisingData
import no.nordicsemi.android.kotlin.ble.core.advertiser.BleAdvertisingSettings
import no.nordicsemi.android.kotlin.ble.core.advertiser.ManufacturerData
import no.nordicsemi.android.kotlin.ble.core.data.BleGattConsts
import no.nordicsemi.android.kotlin.ble.core.data.BleGattPhy
import no.nordicsemi.android.kotlin.ble.core.data.GattConnectionState
import no.nordicsemi.android.kotlin.ble.core.data.PhyOption
import no.nordicsemi.android.kotlin.ble.core.data.util.DataByteArray
import no.nordicsemi.android.kotlin.ble.core.wrapper.IBluetoothGattCharacteristic
import no.nordicsemi.android.kotlin.ble.core.wrapper.MockBluetoothGattCharacteristic
import no.nordicsemi.android.kotlin.ble.core.wrapper.MockBluetoothGattDescriptor
import no.nordicsemi.android.kotlin.ble.core.wrapper.MockBluetoothGattService
import no.nordicsemi.android.kotlin.ble.mock.MockEngine
import no.nordicsemi.android.kotlin.ble.server.api.GattServerAPI
import no.nordicsemi.android.kotlin.ble.server.api.ServerGattEvent

class DoorTerminal(
    val deviceId: String,
    /** The access types this door is configured for. */
    val accessTypes: Set<BlueCore.BlueAccessType> = setOf(BlueCore.BlueAccessType.DefaultTime, BlueCore.BlueAccessType.Toggle),
    private val clock: Clock = Clock.systemDefaultZone(),
    val openSeconds: Int = 5,
    val extendedOpenSeconds: Int = 30,
    val hardwareType: BlueCore.BlueHardwareType = BlueCore.BlueHardwareType.TestHardware,
    applicationVersion: Int = 0x010200,
    val batteryLevel: BlueCore.BlueBatteryLevel = BlueCore.BlueBatteryLevel.BatteryGood,
    val serialNumber: String = "SN-$deviceId",
    var avrInfo: BlueSystem.BlueSystemAVRInfo = BlueSystem.BlueSystemAVRInfo.newBuilder().setVermaj(1).build(),
) : GattServerAPI {

    var lockState = BlueLock.BlueLockState.Locked
        private set
    /** The firmware version; a firmware update sets it. */
    var applicationVersion = applicationVersion
        private set

    /** The event log, oldest first; EV_CLEAR empties it. */
    val events = mutableListOf<BlueCore.BlueEvent>()
    private var sequenceId = 0

    /** False in the factory state: from a RESET until an UPDATE sets the clock. */
    var timeWasSet = false
        private set
    /** The clock as UPDATE set it, ahead of [clock] by this many seconds. */
    private var clockOffset = 0L
    /** The id of the configuration applied last; empty for the defaults. */
    var configId = ""
        private set
    /** The system log, oldest first; SL_CLEAR empties it. */
    val systemLog = mutableListOf<BlueSystem.BlueSystemLogEntry>()
    private var systemLogSequenceId = 0
    val blacklist = mutableListOf<BlueSystem.BlueBlacklistEntry>()
    /** The AVR image AVR_UPD blocks are written to, from AVR_BEG until AVR_END. */
    private var avrImage: ByteArrayOutputStream? = null
    /** The provisioning PROVI applied last; null until then. */
    var provisioning: BlueSystem.BlueSystemProvisioning? = null
        private set

    val device = MockServerDevice(name = deviceId, address = "D0:00:00:00:%02X:%02X".format(deviceId.hashCode() shr 8 and 0xFF, deviceId.hashCode() and 0xFF))

    private val tx = MockBluetoothGattCharacteristic(TX, PERMISSION_WRITE, PROPERTY_WRITE_NO_RESPONSE, DataByteArray())
    private val rx = MockBluetoothGattCharacteristic(RX, PERMISSION_READ, PROPERTY_NOTIFY, DataByteArray()).apply {
        addDescriptor(MockBluetoothGattDescriptor(BleGattConsts.NOTIFICATION_DESCRIPTOR, PERMISSION_READ or PERMISSION_WRITE, this))
    }
    private val service = MockBluetoothGattService(SERVICE, 0 /* SERVICE_TYPE_PRIMARY */, listOf(tx, rx))
    /** The bootloader, in bootloader mode from BOOTLD until it has a new image. */
    private val bootloader = MockServerDevice(name = "DfuTarg", address = "DF" + device.address.drop(2))
    @Volatile private var dfuTarget: DfuTarget? = null

    private val requests = ConcurrentHashMap<ClientDevice, ByteArrayOutputStream>()
    private val mtus = ConcurrentHashMap<ClientDevice, Int>()
    // Connections are accepted and replies sent from here, after the client's own call returned.
    private val replies = Executors.newSingleThreadScheduledExecutor { Thread(it, "terminal-$deviceId").apply { isDaemon = true } }

    private val _event = MutableSharedFlow<ServerGattEvent>(extraBufferCapacity = 64)
    override val event: SharedFlow<ServerGattEvent> = _event

    @Volatile private var advertising = true

    /** Registers the terminal with MockEngine and advertises every second, as a terminal does. */
    fun start(): DoorTerminal {
        MockEngine.registerServer(this, device, listOf(service))
        replies.scheduleWithFixedDelay({ if (advertising) advertise() else if (dfuTarget != null) advertiseBootloader() }, 0, 1, TimeUnit.SECONDS)
        return this
    }

    private fun advertise() {
        MockEngine.advertiseServer(device, BleAdvertisingConfig(
            settings = BleAdvertisingSettings(deviceName = deviceId, legacyMode = true),
            advertiseData = BleAdvertisingData(
                serviceUuid = ParcelUuid(SERVICE),
                includeDeviceName = true,
                manufacturerData = listOf(ManufacturerData(COMPANY_ID, DataByteArray(manufacturerData()))),
            ),
        ))
    }

    private fun advertiseBootloader() {
        MockEngine.advertiseServer(bootloader, BleAdvertisingConfig(
            settings = BleAdvertisingSettings(deviceName = bootloader.name, legacyMode = true),
            advertiseData = BleAdvertisingData(serviceUuid = ParcelUuid(DfuUuids.dfuServiceUuid), includeDeviceName = true),
        ))
    }

    private fun startBootloader() {
        log("Bootloader started")
        advertising = false
        MockEngine.stopAdvertising(device)
        dfuTarget = DfuTarget(bootloader.address) { image -> replies.execute { install(image) } }.start()
        advertiseBootloader()
    }

    // The bootloader has checked the image against its init packet; the terminal restarts with it
    @Synchronized
    private fun install(image: ByteArray) {
        dfuTarget = null
        MockEngine.stopAdvertising(bootloader)
        applicationVersion = (image[0].toInt() and 0xFF shl 16) or (image[1].toInt() and 0xFF shl 8) or (image[2].toInt() and 0xFF)
        log("Firmware updated to ${applicationVersion shr 16}.${applicationVersion shr 8 and 0xFF}.${applicationVersion and 0xFF}")
        restart()
    }

    // Restarting, the terminal is gone from the air for a moment
    private fun restart() {
        log("Restarting")
        advertising = false
        MockEngine.stopAdvertising(device)
        replies.schedule({ advertising = true }, 500, TimeUnit.MILLISECONDS)
    }

    /** Stops advertising and leaves MockEngine, which is process-wide. */
    override fun close() {
        replies.shutdownNow()
        dfuTarget?.close()
        MockEngine.stopAdvertising(bootloader)
        MockEngine.stopAdvertising(device)
        MockEngine.unregisterServer(device)
    }

    // The 17 bytes after the company id: hardware type, application version (LE), battery level, reserved
    private fun manufacturerData(): ByteArray = ByteBuffer.allocate(17).order(java.nio.ByteOrder.LITTLE_ENDIAN)
        .put(hardwareType.number.toByte()).putInt(applicationVersion).put(batteryLevel.number.toByte()).array()

    override fun onEvent(event: ServerGattEvent) {
        _event.tryEmit(event)
        when (event) {
            is ServerGattEvent.ClientConnectionStateChanged -> if (event.newState == GattConnectionState.STATE_CONNECTED) {
                // Answering at once can leave the client's connect() waiting
                replies.schedule({ MockEngine.connect(event.device) }, 50, TimeUnit.MILLISECONDS)
            } else {
                requests.remove(event.device)
                mtus.remove(event.device)
            }
            is ServerGattEvent.ServerMtuChanged -> mtus[event.device] = event.mtu
            is ServerGattEvent.DescriptorWriteRequest ->
                if (event.responseNeeded) sendResponse(event.device, event.requestId, 0, event.offset, event.value)
            is ServerGattEvent.CharacteristicWriteRequest -> if (event.characteristic.uuid == TX) {
                val request = requests.getOrPut(event.device) { ByteArrayOutputStream() }
                request.write(event.value.value)
                val bytes = request.toByteArray()
                if (bytes.size >= 4 && bytes.size >= 4 + ByteBuffer.wrap(bytes).int) {
                    request.reset()
                    val token = bytes.copyOfRange(4, 4 + ByteBuffer.wrap(bytes).int)
                    replies.execute { reply(event.device, token) }
                }
            }
            else -> {}
        }
    }

    private fun reply(client: ClientDevice, token: ByteArray) {
        val (status, data) = try {
            answer(BlueCore.BlueSPToken.parseFrom(token))
        } catch (e: Exception) { // an undecodable token or request message
            BlueCore.BlueReturnCode.InvalidArguments to ByteArray(0)
        }
        val frame = ByteBuffer.allocate(6 + data.size).putInt(2 + data.size).putShort(status.number.toShort()).put(data).array()
        DataByteArray(frame).split((mtus[client] ?: 23) - 3).forEach {
            notifyCharacteristicChanged(client, rx, false, it)
        }
    }

    /** The status and reply data for [token], from the terminal's state. */
    @Synchronized
    fun answer(token: BlueCore.BlueSPToken): Pair<BlueCore.BlueReturnCode, ByteArray> {
        if (token.deviceId != deviceId) return BlueCore.BlueReturnCode.InvalidArguments to ByteArray(0)
        val now = now()
        if ((token.hasValidFrom() && now < token.validFrom.toLocalDateTime()) ||
            (token.hasValidTo() && now > token.validTo.toLocalDateTime())) {
            return BlueCore.BlueReturnCode.InvalidValidity to ByteArray(0)
        }
        return when {
            token.hasOssSo() -> {
                val result = access(accessTypeOf(token.ossSo.dataFile.toByteArray()), "ossSoMobile")
                BlueCore.BlueReturnCode.Ok to BlueCore.BlueOssAccessEventsResult.newBuilder()
                    .setAccessResult(result).addAllEvents(events).build().delimited()
            }
            token.hasOssSid() ->
                BlueCore.BlueReturnCode.Ok to access(BlueCore.BlueAccessType.DefaultTime, "ossSidMobile").delimited()
            else -> command(token.command.command, token.command.data.newInput())
        }
    }

    private fun command(command: String, data: java.io.InputStream): Pair<BlueCore.BlueReturnCode, ByteArray> {
        val ok = BlueCore.BlueReturnCode.Ok
        return when (command) {
            "STATUS" -> ok to status().delimited()
            "UPDATE" -> {
                val update = BlueSystem.BlueSystemUpdate.parseDelimitedFrom(data)
                if (update.hasTimeUnix()) {
                    clockOffset = update.timeUnix.epoch - clock.instant().epochSecond
                    timeWasSet = true
                    log("Time set")
                }
                if (update.hasConfig()) {
                    configId = update.config.configId
                    log("Configuration $configId applied")
                }
                ok to status().delimited().also { replies.execute(::restart) }
            }
            "EV_QUERY" -> BlueSystem.BlueEventLogQuery.parseDelimitedFrom(data).let { query ->
                ok to BlueSystem.BlueEventLogResult.newBuilder()
                    .addAllEvents(events.filter { it.sequenceId >= query.sequenceId }.take(query.maxCount)).build().delimited()
            }
            "SL_QUERY" -> BlueSystem.BlueSystemLogQuery.parseDelimitedFrom(data).let { query ->
                ok to BlueSystem.BlueSystemLogResult.newBuilder()
                    .addAllEntries(systemLog.filter { it.sequenceId >= query.sequenceId }.take(query.maxCount)).build().delimited()
            }
            "EV_CLEAR" -> ok to ByteArray(0).also { events.clear() }
            "SL_CLEAR" -> ok to ByteArray(0).also { systemLog.clear() }
            "BL_DEPLOY" -> ok to ByteArray(0).also {
                blacklist.clear()
                BlueSystem.BlueBlacklistEntries.parseDelimitedFrom(data)?.let { blacklist += it.entriesList }
                log("Blacklist of ${blacklist.size} entries deployed")
            }
            "BL_CLEAR" -> ok to ByteArray(0).also { blacklist.clear() }
            "AVRINF" -> ok to avrInfo.toBuilder().apply { avrImage?.let { bytesWritten = it.size() } }.build().delimited()
            "AVR_BEG" -> ok to ByteArray(0).also { avrImage = ByteArrayOutputStream() }
            "AVR_UPD" -> avrImage?.let { image -> image.write(data.readBytes()); ok to ByteArray(0) }
                ?: (BlueCore.BlueReturnCode.InvalidState to ByteArray(0))
            "AVR_END" -> avrImage?.toByteArray()?.takeIf { it.size >= 3 }?.let { image ->
                avrImage = null
                avrInfo = BlueSystem.BlueSystemAVRInfo.newBuilder().setVermaj(image[0].toInt() and 0xFF)
                    .setVermin(image[1].toInt() and 0xFF).setBuildnr(image[2].toInt() and 0xFF).build()
                log("AVR updated to ${avrInfo.vermaj}.${avrInfo.vermin}.${avrInfo.buildnr}")
                replies.execute(::restart)
                ok to ByteArray(0)
            } ?: (BlueCore.BlueReturnCode.InvalidState to ByteArray(0))
            "BOOTLD" -> ok to ByteArray(0).also { replies.execute(::startBootloader) }
            "PING" -> ok to BlueCore.BlueVersionInfo.newBuilder().setVermaj(applicationVersion shr 16)
                .setVermin(applicationVersion shr 8 and 0xFF).setBuildnr(applicationVersion and 0xFF).build().delimited()
            "PROVI" -> ok to ByteArray(0).also {
                provisioning = BlueSystem.BlueSystemProvisioning.parseDelimitedFrom(data)
                log("Provisioned as ${provisioning!!.deviceId}")
            }
            "RESET" -> ok to ByteArray(0).also {
                timeWasSet = false
                clockOffset = 0
                configId = ""
                blacklist.clear()
                log("Reset to factory state")
                replies.execute(::restart)
            }
            "SETTINGS" -> ok to ByteArray(0).also {
                configId = ""
                log("Default settings applied")
                replies.execute(::restart)
            }
            else -> BlueCore.BlueReturnCode.NotSupported to ByteArray(0)
        }
    }

    @Synchronized
    fun status(): BlueSystem.BlueSystemStatus = BlueSystem.BlueSystemStatus.newBuilder()
        .setSettings(BlueSystem.BlueSystemSettings.newBuilder().setTimeWasSet(timeWasSet)
            .setEventLogSequenceId(sequenceId).setEventLogEntriesCount(events.size)
            .setSystemLogSequenceId(systemLogSequenceId).setSystemLogEntriesCount(systemLog.size))
        .setHardwareType(hardwareType).setSerialNumber(serialNumber).setConfigId(configId)
        .setApplicationVersion(applicationVersion)
        .build()

    private fun now(): LocalDateTime = LocalDateTime.now(clock).plusSeconds(clockOffset)

    @Synchronized
    private fun log(message: String) {
        systemLog += BlueSystem.BlueSystemLogEntry.newBuilder().setSequenceId(++systemLogSequenceId)
            .setTime(timestamp(now())).setSeverity(1).setFile("terminal").setMessage(message).build()
    }

    private fun access(type: BlueCore.BlueAccessType, command: String): BlueCore.BlueOssAccessResult {
        val granted = type in accessTypes
        val result = BlueCore.BlueOssAccessResult.newBuilder().setAccessGranted(granted).setAccessType(type)
        if (granted) when (type) {
            BlueCore.BlueAccessType.Toggle -> {
                lockState = if (lockState == BlueLock.BlueLockState.Locked) BlueLock.BlueLockState.Unlocked else BlueLock.BlueLockState.Locked
                result.accessInfo = lockState.number
            }
            BlueCore.BlueAccessType.ExtendedTime -> result.accessOpenTime = extendedOpenSeconds
            BlueCore.BlueAccessType.Close -> lockState = BlueLock.BlueLockState.Locked
            else -> result.accessOpenTime = openSeconds
        }
        events.add(BlueCore.BlueEvent.newBuilder()
            .setSequenceId(++sequenceId)
            .setEventTime(timestamp(now()))
            .setEventId(if (granted) BlueCore.BlueEventId.AccessGranted else BlueCore.BlueEventId.AccessDenied)
            .setEventInfo(type.number)
            .setCommand(command)
            .build())
        return result.build()
    }

    // The access type an OSS SO data file grants: byte 18 holds its flags (bit 2 toggle, bit 1
    // extended time) once byte 10 marks them set.
    private fun accessTypeOf(dataFile: ByteArray): BlueCore.BlueAccessType {
        if (dataFile.size > 18 && dataFile[10] > 0) {
            val flags = dataFile[18].toInt()
            if (flags shr 2 and 1 == 1) return BlueCore.BlueAccessType.Toggle
            if (flags shr 1 and 1 == 1) return BlueCore.BlueAccessType.ExtendedTime
        }
        return BlueCore.BlueAccessType.DefaultTime
    }

    // GattServerAPI: the server side of MockEngine
    override fun sendResponse(device: ClientDevice, requestId: Int, status: Int, offset: Int, value: DataByteArray?) =
        MockEngine.sendResponse(device, requestId, status, offset, value)

    override fun notifyCharacteristicChanged(device: ClientDevice, characteristic: IBluetoothGattCharacteristic, confirm: Boolean, value: DataByteArray) =
        MockEngine.notifyCharacteristicChanged(device, characteristic, confirm, value)

    override fun cancelConnection(device: ClientDevice) = MockEngine.cancelConnection(this.device, device)

    override fun connect(device: ClientDevice, autoConnect: Boolean) {
        MockEngine.connect(device)
    }

    override fun readPhy(device: ClientDevice) = MockEngine.readPhy(device)

    override fun requestPhy(device: ClientDevice, txPhy: BleGattPhy, rxPhy: BleGattPhy, phyOption: PhyOption) =
        MockEngine.requestPhy(device, txPhy, rxPhy, phyOption)

    companion object {
        /** The BLE identifiers of the native stand-in's getServiceData. */
        const val COMPANY_ID = 0xFFFF
        val SERVICE: UUID = UUID.fromString("e3060001-43e4-4a62-986f-49a5c9a09b88")
        val TX: UUID = UUID.fromString("e3060002-43e4-4a62-986f-49a5c9a09b88")
        val RX: UUID = UUID.fromString("e3060003-43e4-4a62-986f-49a5c9a09b88")

        private fun timestamp(t: LocalDateTime) = BlueCore.BlueLocalTimestamp.newBuilder().setYear(t.year).setMonth(t.monthValue)
            .setDate(t.dayOfMonth).setHours(t.hour).setMinutes(t.minute).setSeconds(t.second).build()

        private fun BlueCore.BlueLocalTimestamp.toLocalDateTime(): LocalDateTime =
            LocalDateTime.of(year, month.coerceAtLeast(1), date.coerceAtLeast(1), hours, minutes, seconds)

        private fun com.google.protobuf.MessageLite.delimited(): ByteArray =
            ByteArrayOutputStream().also { writeDelimitedTo(it) }.toByteArray()
    }
}
