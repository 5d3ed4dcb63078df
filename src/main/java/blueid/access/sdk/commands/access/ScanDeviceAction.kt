/*
 * Serial task step that waits for the device at the given address to become available. It returns
 * the outcome of that wait as the task result.
 */
package blueid.access.sdk.commands.access

import blueid.access.sdk.data.TaskResultFactory
import blueid.access.sdk.data.SealedMarker
import blueid.access.sdk.data.SerialTask
import blueid.access.sdk.services.bluetooth.BlueDeviceManager

internal class ScanDeviceAction(private val deviceAddress: String) : suspend (SerialTask, SealedMarker) -> Any {
    override suspend operator fun invoke(task: SerialTask, marker: SealedMarker): Any {
        return TaskResultFactory.result(
            BlueDeviceManager.waitForDeviceAvailability(
                deviceAddress,
                5, 6
            )
        )
    }
}
