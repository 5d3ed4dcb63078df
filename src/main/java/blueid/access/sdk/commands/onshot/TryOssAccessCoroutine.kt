package blueid.access.sdk.commands.onshot

import blueid.access.sdk.pb.BlueCore.BlueAccessType
import blueid.access.sdk.services.bluetooth.BlueDevice

/**
 * Runs the OSS SO access against a device fixed at construction, together with its id.
 */
internal class TryOssAccessCoroutine(
    private val command: BlueTryAccessDeviceCommand,
    private val deviceId: String,
    private val device: BlueDevice,
    private val accessType: BlueAccessType,
) : suspend (BlueAccessType) -> Any? {

    // The passed access type is ignored; the captured one is used
    override suspend fun invoke(type: BlueAccessType) = command.runOssSo(deviceId, device, accessType)
}
