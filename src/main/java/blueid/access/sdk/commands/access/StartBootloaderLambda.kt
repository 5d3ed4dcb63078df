/*
 * Task step that has the firmware updater start the bootloader on a device for the entity's
 * identity. It reads no earlier result and stores Unit once the call returns.
 */
package blueid.access.sdk.commands.access

import blueid.access.sdk.data.BlueTaskContext
import blueid.access.sdk.data.BlueTaskResult
import blueid.access.sdk.data.BlueTaskResultStore
import blueid.access.sdk.entities.BlueAccessIdentityEntity

internal class StartBootloaderLambda constructor(
    private val outer: FirmwareUpdater,
    private val entity: BlueAccessIdentityEntity,
    private val deviceId: String,
) : suspend (BlueTaskContext, BlueTaskResultStore) -> Any? {

    override suspend fun invoke(context: BlueTaskContext, state: BlueTaskResultStore): Any? {
        outer.startBootloader(entity.identityId, deviceId)
        return BlueTaskResult.result(Unit)
    }
}
