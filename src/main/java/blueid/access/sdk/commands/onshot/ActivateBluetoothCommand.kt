/*
 * Reports whether Bluetooth is enabled by reading the injected BluetoothStateChecker's flag; it
 * turns nothing on.
 */
package blueid.access.sdk.commands.onshot

import blueid.access.sdk.Command
import blueid.access.sdk.services.bluetooth.BluetoothStateChecker
import javax.inject.Inject

internal class ActivateBluetoothCommand @Inject constructor(
    private val manager: BluetoothStateChecker
) : Command {
    override fun run(): Boolean = manager.isBluetoothEnabled
}
