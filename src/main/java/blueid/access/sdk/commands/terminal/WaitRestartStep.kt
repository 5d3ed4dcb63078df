/*
 * Last step of the AVR flow: it waits for the device at the given address to become available
 * again and returns the outcome of that wait.
 */
package blueid.access.sdk.commands.terminal

import blueid.access.sdk.data.TaskResultFactory
import blueid.access.sdk.data.SealedMarker
import blueid.access.sdk.data.SerialTask
import blueid.access.sdk.services.bluetooth.BlueDeviceManager

class WaitRestartStep(
    private val address: String
) : suspend (SerialTask, SealedMarker) -> Any? {
    override suspend fun invoke(
        input: SerialTask,
        marker: SealedMarker
    ): Any? {
        val connected = BlueDeviceManager.waitForDeviceAvailability(address, 5, 6)
        // The wait's outcome is returned as the step result, and nothing here throws when the
        // device fails to come back.
        return TaskResultFactory.result(connected)
    }
}
