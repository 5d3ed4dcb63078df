/*
 * Reports whether the scanner held by the injected BluetoothStateChecker is still scanning; the
 * three-argument form ignores its arguments.
 */
package blueid.access.sdk.commands.onshot

import blueid.access.sdk.Command
import blueid.access.sdk.services.bluetooth.BluetoothStateChecker
import javax.inject.Inject

internal class ScanningStateCommand @Inject constructor(
    private val listener: BluetoothStateChecker
) : Command {
    override fun run(first: Any?, second: Any?, third: Any?): Boolean = run()

    @Synchronized
    override fun run(): Boolean = listener.scanner.stillScanning()
}
