package blueid.access.sdk.commands.onshot

import blueid.access.sdk.pb.BlueCore.BlueAccessType
import blueid.access.sdk.services.bluetooth.BlueDevice

/**
 * Runs the OSS SO access against a device fixed at construction, for the identity given with it.
 */
internal class TryOssAccessCoroutine(
    private val command: BlueTryAccessDeviceCommand,
    private val identityId: String,
    private val device: BlueDevice,
    private val accessType: BlueAccessType,
) : suspend (BlueAccessType) -> Any? {

    // The passed access type is ignored; the captured one is used
    override suspend fun invoke(type: BlueAccessType) = command.runOssSo(identityId, device, accessType)
}
