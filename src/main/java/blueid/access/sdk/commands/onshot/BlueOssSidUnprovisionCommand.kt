/*
 * Unprovisions a transponder over NFC by running UnProvisionLambda through executeOssSoIdNfc with
 * optional settings. The untyped run parses the settings and passes them to the typed run.
 */
package blueid.access.sdk.commands.onshot

import blueid.access.sdk.BlueAsyncCommand
import blueid.access.sdk.pb.BlueCore
import blueid.access.sdk.commands.onshot.NfcExecutor.Companion.executeOssSoIdNfc

/**
 * Runs the "Unprovision" flow over NFC as an async command.
 */
class BlueOssSidUnprovisionCommand : BlueAsyncCommand {

    override suspend fun run(rawSettings: Any?, extra: Any?, other: Any?): Any {
        val settings: BlueCore.BlueOssSidSettings? = getArgumentFromType(rawSettings, BlueCore.BlueOssSidSettings::class.java)

        run(settings)

        // Unit is returned explicitly because the untyped run must give a non-null Any while the
        // typed run produces nothing.
        return Unit
    }

    suspend fun run(settings: BlueCore.BlueOssSidSettings?) {
        executeOssSoIdNfc(
            settings,
            UnProvisionLambda
        )
    }

}
