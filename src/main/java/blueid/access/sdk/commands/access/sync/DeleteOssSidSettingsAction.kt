/*
 * A no-argument function object that asks the given settings entity to delete its OSS SID
 * settings, passing the SDK key store.
 */
package blueid.access.sdk.commands.access.sync

import blueid.access.sdk.entities.BlueOssSettingsEntity

class DeleteOssSidSettingsAction(
    val settings: BlueOssSettingsEntity,
    val command: BlueAccessSynchronizeNfcIdentityCommand
) : () -> Unit {
    override fun invoke() {
        settings.deleteOssSidSettings(command.sdkService.keyStore)
    }
}
