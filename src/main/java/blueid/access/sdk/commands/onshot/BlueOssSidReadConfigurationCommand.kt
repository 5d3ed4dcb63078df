/*
 * Reads the SID configuration from a transponder over NFC by running ReadSidConfiguration through
 * executeOssSoIdNfc with optional settings. It returns the configuration or null.
 */
package blueid.access.sdk.commands.onshot

import blueid.access.sdk.BlueAsyncCommand
import blueid.access.sdk.pb.BlueCore
import blueid.access.sdk.commands.onshot.NfcExecutor.Companion.executeOssSoIdNfc

/**
 * Runs the "Read Configuration" flow over NFC as an async command.
 */
class BlueOssSidReadConfigurationCommand : BlueAsyncCommand {

    override suspend fun run(rawSettings: Any?, extra: Any?, other: Any?): BlueCore.BlueOssSidConfiguration? {
        val settings = getArgumentFromType(rawSettings, BlueCore.BlueOssSidSettings::class.java)
        return run(settings)
    }

    /**
     * Passes on whatever executeOssSoIdNfc yields for ReadSidConfiguration unchanged, so a null
     * result reaches the caller as null.
     */
    suspend fun run(settings: BlueCore.BlueOssSidSettings?): BlueCore.BlueOssSidConfiguration? =
        executeOssSoIdNfc(
            settings,
            ReadSidConfiguration
        )
}
