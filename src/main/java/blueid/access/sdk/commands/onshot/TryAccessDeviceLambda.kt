package blueid.access.sdk.commands.onshot

import blueid.access.sdk.pb.BlueCore
import blueid.access.sdk.services.bluetooth.BlueDevice

/**
 * Binds a command, device id and device, so callers pass only the expected access type to
 * runOssSo.
 */
class TryAccessDeviceLambda(private val command: BlueTryAccessDeviceCommand,
                                    private val deviceId: String,
                                    private val device: BlueDevice
) : suspend (BlueCore.BlueAccessType) -> Any? {
    override suspend operator fun invoke(expectedAccessType: BlueCore.BlueAccessType): Any? {
        return command.runOssSo(deviceId, device, expectedAccessType)
    }

}
