/*
 * A no-argument function object that asks the given settings entity to delete its OSS SO settings,
 * passing the SDK key store.
 */
package blueid.access.sdk.commands.access.sync

import blueid.access.sdk.entities.BlueOssSettingsEntity

class DeleteOssSoSettingsAction(
    val settings: BlueOssSettingsEntity,
    val command: BlueAccessSynchronizeNfcIdentityCommand
) : () -> Unit {
    override fun invoke() {
        settings.deleteOssSoSettings(command.sdkService.keyStore)
    }
}
