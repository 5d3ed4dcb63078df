/*
 * Keeps the shared set of known devices in its companion object and removes entries from it,
 * either by device type or by last-seen age, firing a DeviceRemoved event for each one removed; it
 * can also poll the set until a device with a given ID appears. Because the set relies on
 * BlueDevice equality, each device ID appears at most once.
 */
package blueid.access.sdk.services.bluetooth

import blueid.access.sdk.Sdk
import blueid.access.sdk.core.BlueError
import blueid.access.sdk.data.BlueEventType
import blueid.access.sdk.pb.BlueCore
import blueid.access.sdk.pb.BlueSDK
import blueid.access.sdk.services.BlueEventListenerManager
import java.util.Date
import java.util.Timer
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.delay
import kotlin.time.DurationUnit
import kotlin.time.toDuration

class BlueDeviceManager {

    companion object {
        val instance = BlueDeviceManager()
        var purgeAgeSeconds = 10000L
        val devices = ConcurrentHashMap.newKeySet<BlueDevice>()
        var purgeTimer: Timer? = null
        private val logger = Sdk.logger


        fun purgeDevicesByType(type: BlueSDK.BlueDeviceType) {
            logger.info("BlueDeviceManager","Purging devices by type ${type}")
            // The matches are collected into a list first, so removal and events work from a fixed
            // snapshot even if the concurrent set changes meanwhile.
            val devicesToRemove = devices.filter {
                it.getDeviceInfo().deviceType == type }
            devices.removeAll(devicesToRemove.toSet())
            devicesToRemove.forEach { device ->
                BlueEventListenerManager.blueFireListeners(BlueEventType.DeviceRemoved(device.getDeviceInfo()))
            }
        }

    // Removes devices last seen before now minus purgeAgeSeconds (subtracted from the time in milliseconds)
    fun bluePurgeOldDevices() {
        val threshold = Date()
        threshold.time = threshold.time - purgeAgeSeconds
        val devicesToRemove = devices.filter {
            if (it.lastSeen.before(threshold)) {
                logger.info("BlueDeviceManager",
                    "Purging an old device ${it.getDeviceInfo().deviceId} after ${purgeAgeSeconds} seconds from total devices ${devices.size}, current time ${threshold} last seen at ${it.lastSeen}"
                )
                true
            } else {
                logger.info("BlueDeviceManager",
                    "Not purging device after ${purgeAgeSeconds} seconds from total devices ${devices.size}, current time ${threshold} last seen at ${it.lastSeen}"
                )
                false
            }
        }
        if (devicesToRemove.isNotEmpty()) {
            devices.removeAll(devicesToRemove.toSet())
            devicesToRemove.forEach { device ->
                BlueEventListenerManager.blueFireListeners(BlueEventType.DeviceRemoved(device.getDeviceInfo()))
            }
        }
    }

    /**
     * Waits interval seconds before every check, so a device already present is still found only
     * after the first delay; with the defaults 8 and 6 it gives up after about 48 seconds and
     * throws SdkDeviceNotFound, and with attempts of 0 or less it throws at once.
     */
    suspend fun waitForDeviceAvailability(deviceId: String, interval: Int=8, attempts: Int=6): BlueDevice {
        var attemptCount = 0
        while (attemptCount < attempts) {
            delay(interval.toDuration(DurationUnit.SECONDS).inWholeMilliseconds)
            devices.find { it.getDeviceInfo().deviceId == deviceId }?.let {
                return it
            }
            attemptCount ++
        }
        throw BlueError(BlueCore.BlueReturnCode.SdkDeviceNotFound)
    }
    }
}
