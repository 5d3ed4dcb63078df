/*
 * Prepares Bluetooth scanning and starts it. An optional Double argument sets the device purge
 * age, Bluetooth-type devices are purged, and the shared purge timer on BlueDeviceManager is
 * restarted. The Bluetooth and location state then either throws an InvalidState BlueError or
 * leads to a blocking scan through the injected checker's scanner. The purge and the timer restart
 * happen before the state check, so they take effect even when the call then throws. The command
 * always returns null.
 */
package blueid.access.sdk.commands.onshot

import blueid.access.sdk.BlueAsyncCommand
import blueid.access.sdk.core.BlueError
import blueid.access.sdk.pb.BlueCore.BlueReturnCode
import blueid.access.sdk.pb.BlueSDK
import blueid.access.sdk.services.bluetooth.BlueDeviceManager
import blueid.access.sdk.services.bluetooth.BluetoothState
import blueid.access.sdk.services.bluetooth.BluetoothStateChecker
import blueid.access.sdk.services.bluetooth.PurgeTask
import blueid.access.sdk.utils.checkBluetoothState
import java.util.Timer
import javax.inject.Singleton

@Singleton
class BlueBluetoothActivateScanning(val manager: BluetoothStateChecker) : BlueAsyncCommand {
    override suspend fun run(arg0: Any?, arg1: Any?, arg2: Any?): Any? {
        // an argument that is not a Double is ignored
        val duration = when (arg0) {
            null -> null
            is Double -> arg0
            else -> null
        }

        if (duration != null) {
            // The duration is truncated to whole seconds with a floor of 1: 2.9 gives 2, and 0.4
            // gives 0, which is raised to 1.
            BlueDeviceManager.purgeAgeSeconds = maxOf(duration.toLong(), 1L)
        }
        BlueDeviceManager.purgeDevicesByType(BlueSDK.BlueDeviceType.BluetoothDevice)

        // restart the purge timer with the current interval
        BlueDeviceManager.purgeTimer?.let {
            it.cancel()
            BlueDeviceManager.purgeTimer = null
        }
        // After the cancel above, purgeTimer is null at this point, so a fresh timer is created on
        // every run.
        if (BlueDeviceManager.purgeTimer == null) {
            val timer = Timer()
            BlueDeviceManager.purgeTimer = timer
            val interval = BlueDeviceManager.purgeAgeSeconds
            // The same purge age is used both as the first delay and as the repeat period of
            // PurgeTask.
            timer.schedule(PurgeTask(), interval, interval)
        }


        // Only the four listed states are rejected; every other state falls through to the scan.
        when (checkBluetoothState(manager.context)) {
            BluetoothState.PERMISSION_DENIED ->
                throw BlueError(
                    BlueReturnCode.InvalidState,
                    "Bluetooth permission required"
                )

            BluetoothState.LOCATION_PERMISSION_DENIED ->
                throw BlueError(
                    BlueReturnCode.InvalidState,
                    "Location permission required"
                )

            BluetoothState.DISABLED ->
                throw BlueError(
                    BlueReturnCode.InvalidState,
                    "Bluetooth is Not Enabled"
                )

            BluetoothState.LOCATION_DISABLED ->
                throw BlueError(
                    BlueReturnCode.InvalidState,
                    "Enable Location from settings"
                )

            else -> manager.scanner.scanBlocking()
        }
        return null
    }
}
