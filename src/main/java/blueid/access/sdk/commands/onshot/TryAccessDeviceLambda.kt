package blueid.access.sdk.commands.onshot

import blueid.access.sdk.pb.BlueCore
import blueid.access.sdk.services.bluetooth.BlueDevice

/**
 * Binds a command, identity id and device, so callers pass only the expected access type to
 * runOssSo.
 */
class TryAccessDeviceLambda(private val command: BlueTryAccessDeviceCommand,
                                    private val identityId: String,
                                    private val device: BlueDevice
) : suspend (BlueCore.BlueAccessType) -> Any? {
    override suspend operator fun invoke(expectedAccessType: BlueCore.BlueAccessType): Any? {
        return command.runOssSo(identityId, device, expectedAccessType)
    }

}
