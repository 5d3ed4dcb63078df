/*
 * Stops Bluetooth discovery. It drops Bluetooth devices from BlueDeviceManager, cancels and clears
 * the purge timer, and stops the scanner only if it is still running; it always returns null.
 */
package blueid.access.sdk.commands.onshot

import blueid.access.sdk.Command
import blueid.access.sdk.pb.BlueSDK
import blueid.access.sdk.services.bluetooth.BlueDeviceManager
import blueid.access.sdk.services.bluetooth.BluetoothStateChecker
import javax.inject.Inject

internal class StopScanCommand @Inject constructor(
    private val manager: BluetoothStateChecker
) : Command {

    override fun run(first: Any?, second: Any?, third: Any?): Any? = run()

    override fun run(): Any? {
        val blueDeviceManager = BlueDeviceManager
        blueDeviceManager.purgeDevicesByType(BlueSDK.BlueDeviceType.BluetoothDevice)
        // Setting the field to null after cancel means a repeated call finds no timer and skips
        // this step.
        blueDeviceManager.purgeTimer?.let { timer ->
            timer.cancel()
            blueDeviceManager.purgeTimer = null
        }
        if (manager.scanner.stillScanning()) {
            manager.scanner.stopScan()
        }
        return null
    }
}
