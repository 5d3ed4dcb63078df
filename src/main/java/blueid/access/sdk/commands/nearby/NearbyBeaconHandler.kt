/*
 * Tracks the BLE beacons of one configured region and turns ranging results into SDK events and
 * per-beacon notifications. The constructor builds a region from service data and registers the
 * custom parser with the shared beacon manager. The start command then ranges that region with
 * this object as its range notifier. Each ranging callback compares the reported beacons with
 * nearbyBeacons, keyed by Bluetooth name. It fires detected, updated or lost events and shows,
 * updates or cancels notifications through the notifier.
 */
package blueid.access.sdk.commands.nearby

import blueid.access.sdk.data.BlueEventType
import blueid.access.sdk.data.BlueServiceData
import blueid.access.sdk.pb.BlueSDK.BlueDeviceDetailsBluetooth
import blueid.access.sdk.pb.BlueSDK.BlueDeviceInfo
import blueid.access.sdk.pb.BlueSDK.BlueDeviceType
import blueid.access.sdk.services.BlueEventListenerManager
import blueid.access.sdk.services.ServiceBridge
import org.altbeacon.beacon.Beacon
import org.altbeacon.beacon.BeaconManager
import org.altbeacon.beacon.BeaconRegion
import org.altbeacon.beacon.Identifier
import org.altbeacon.beacon.MonitorNotifier
import org.altbeacon.beacon.RangeNotifier
import org.altbeacon.beacon.Region
import org.altbeacon.beacon.Settings

class NearbyBeaconHandler(
    val beaconManager: BeaconManager,
    blueIdBeaconParser: BlueIdBeaconParser,
    val logger: ServiceBridge,
    val beaconNotificationManager: BeaconNotifier,
    serviceData: BlueServiceData
) : MonitorNotifier, RangeNotifier {
    /**
     * Built in init and shared with the start and stop commands, so ranging starts and stops on
     * the same region object.
     */
    val beaconRegion: BeaconRegion
    /**
     * Beacons currently in range, keyed by bluetoothName; the value is the instance stored when
     * the name was first seen and is not replaced on later updates.
     */
    val nearbyBeacons = mutableMapOf<String, Beacon>()

    companion object {
        // Builds a four-character device id from the low 16 bits of id2 and then id3, high byte
        // first, each byte taken as one char; e.g. id2 0x4142 and id3 0x4344 give "ABCD". Tx power
        // is always reported as 0.
        fun toDeviceInfo(beacon: Beacon): BlueDeviceInfo {
            val id2 = beacon.id2.toInt()
            val id3 = beacon.id3.toInt()
            val uBytes = ByteArray(4)
            uBytes[0] = (id2 shr 8 and 0xFF).toByte()
            uBytes[1] = (id2 and 0xFF).toByte()
            uBytes[2] = (id3 shr 8 and 0xFF).toByte()
            uBytes[3] = (id3 and 0xFF).toByte()
            val deviceId = uBytes.fold(StringBuilder()) { acc, byte ->
                acc.append(byte.toInt().toChar())
            }.toString()
            return BlueDeviceInfo.newBuilder()
                .setDeviceId(deviceId)
                .setDistanceMeters(beacon.distance.toFloat())
                .setDeviceType(BlueDeviceType.BluetoothDevice)
                .setBluetooth(
                    BlueDeviceDetailsBluetooth.newBuilder()
                        .setIsIBeacon(true)
                        .setRssi(beacon.rssi)
                        .setTxPower(0)
                        .build()
                )
                .build()
        }
    }

    init {
        val beaconUUID = serviceData.beaconUUID
        val iBeaconUUID = Identifier.fromUuid(serviceData.iBeaconUUID)
        // The region matches beacons decoded by the given parser whose first identifier is
        // iBeaconUUID, from any Bluetooth address since null is passed; beaconUUID serves as the
        // region's unique id.
        beaconRegion = BeaconRegion(
            beaconUUID,
            blueIdBeaconParser,
            listOf(iBeaconUUID),
            null,
        )
        // The manager only decodes layouts it holds parsers for, so without this the custom
        // beacons would not be reported at all.
        beaconManager.beaconParsers.add(blueIdBeaconParser)
    }

    override fun didEnterRegion(region: Region) {
        logger.info("BlueBeaconsManager", "Did enter region called $region")
    }

    override fun didExitRegion(region: Region) {
        logger.info("BlueBeaconsManager", "exit $region")
    }

    /**
     * Maps the library's state to the enter and exit callbacks; other state values and a null
     * region are ignored, and any exception from the callbacks is rethrown wrapped in a
     * RuntimeException.
     */
    override fun didDetermineStateForRegion(i: Int, region: Region?) {
        try {
            if (i == MonitorNotifier.OUTSIDE && region != null) {
                didExitRegion(region)
            } else if (i == MonitorNotifier.INSIDE && region != null) {
                didEnterRegion(region)
            }
        } catch (e: Exception) {
            throw RuntimeException(e)
        }
    }

    override fun didRangeBeaconsInRegion(beacons: Collection<Beacon>, region: Region) {
        // Names seen in this round; a tracked name missing here counts as lost, so an empty
        // collection reports every tracked beacon as lost.
        val currentBeaconNames = beacons.map { it.bluetoothName }.toSet()
        for (beacon in beacons) {
            // A name repeated within one collection is added on its first occurrence and treated
            // as an update on later ones.
            if (nearbyBeacons.containsKey(beacon.bluetoothName)) {
                BlueEventListenerManager.blueFireListeners(BlueEventType.DeviceNearByUpdated(toDeviceInfo(beacon)))
                beaconNotificationManager.updateBeaconDistance(beacon.bluetoothName, beacon.distance)
                logger.info("BlueBeaconsManager", "Beacon updated: ${beacon.bluetoothName}")
            } else {
                nearbyBeacons[beacon.bluetoothName] = beacon
                BlueEventListenerManager.blueFireListeners(BlueEventType.DeviceNearByDetected(toDeviceInfo(beacon)))
                beaconNotificationManager.showBeaconDistance(beacon.bluetoothName, beacon.distance)
                logger.info("BlueBeaconsManager", "Beacon added: ${beacon.bluetoothName} ")
            }
        }
        // Removal goes through the iterator so entries can be dropped while the map is being
        // walked without a concurrent modification error.
        val it = nearbyBeacons.iterator()
        while (it.hasNext()) {
            val entry = it.next()
            if (!currentBeaconNames.contains(entry.key)) {
                val beacon = entry.value
                // The lost event is built from the stored first-seen instance, so it carries that
                // earlier distance and RSSI.
                BlueEventListenerManager.blueFireListeners(BlueEventType.DeviceNearByLost(toDeviceInfo(beacon)))
                val name = beacon.bluetoothName
                // Drops the name's notification id from the notifier's map and cancels that
                // notification; a name with no stored id is skipped.
                beaconNotificationManager.notificationIds[name]?.let {
                    beaconNotificationManager.notificationIds.remove(name)
                    beaconNotificationManager.notificationManager.cancel(it)
                }
                logger.info("BlueBeaconsManager", "Beacon removed: $name")
                it.remove()
            }
        }
    }

    /**
     * Replaces the manager's settings so scanning runs inside a foreground service showing the
     * notifier's notification, in back-to-back 3000 ms scans with no pause in foreground and
     * background alike; the start command calls it before ranging begins.
     */
    fun enableForegroundServiceScanning() {
        val notification =
            beaconNotificationManager.buildForegroundNotification()

        // Create ForegroundServiceScanStrategy
        val foregroundStrategy = Settings.ForegroundServiceScanStrategy(
            notification,
            456
        )

        // Scan periods: 3 seconds scan, no pause between scans
        val scanPeriods = Settings.ScanPeriods(
            3000L, // foregroundScanPeriod (ms)
            0L,    // foregroundBetweenScanPeriod (ms)
            3000L, // backgroundScanPeriod (ms)
            0L     // backgroundBetweenScanPeriod (ms)
        )

        // Apply all settings at once using BeaconManager.replaceSettings()
        val settings = Settings(
            scanPeriods = scanPeriods,
            scanStrategy = foregroundStrategy,
            longScanForcingEnabled = true
        )
        beaconManager.replaceSettings(settings)
    }
}
