package blueid.access.sdk.commands.terminal

import blueid.access.sdk.data.ErrorStates
import blueid.access.sdk.data.SealedMarker
import blueid.access.sdk.data.SerialTask
import blueid.access.sdk.data.SerialTaskRunner
import blueid.access.sdk.services.bluetooth.BlueDeviceManager

class WaitRestartStep(
    private val address: String
) : CoroutineHandler {
    override suspend fun invoke(
        input: SerialTask,
        context: SerialTaskRunner
    ): ErrorStates? {
        // The return value of waitForDevice is passed through unchanged as this step's result.
        val connected = BlueDeviceManager.waitForDevice(address, 5, 6)
        return SealedMarker.result(connected)
    }
}
