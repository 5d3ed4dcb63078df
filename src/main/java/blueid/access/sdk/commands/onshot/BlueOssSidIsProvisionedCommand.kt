/*
 * Runs the IsProvisionedCheck over NFC with the parsed settings and reduces its result to a plain
 * Boolean.
 */
package blueid.access.sdk.commands.onshot

import blueid.access.sdk.BlueAsyncCommand
import blueid.access.sdk.pb.BlueCore
import blueid.access.sdk.commands.onshot.NfcExecutor.Companion.executeOssSoIdNfc

/**
 * Runs the "IsProvisioned" check over NFC as an async command.
 */
class BlueOssSidIsProvisionedCommand : BlueAsyncCommand {

    override suspend fun run(rawSettings: Any?, extra: Any?, other: Any?): Boolean {
        val settings = getArgumentFromType(rawSettings, BlueCore.BlueOssSidSettings::class.java)
        val isProvisioned = executeOssSoIdNfc(
            settings,
            IsProvisionedCheck
        )

        // Anything other than true, including null or a non-Boolean result, reports not
        // provisioned.
        return isProvisioned == true
    }

}
