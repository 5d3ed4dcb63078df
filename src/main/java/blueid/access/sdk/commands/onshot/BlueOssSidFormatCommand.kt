/*
 * Turns loosely typed command arguments into settings and a factory-reset flag, then runs a
 * FactoryResetAction through executeOssSoIdNfc. The untyped run only unpacks the arguments and
 * passes them to the typed run, which callers can also use directly.
 */
package blueid.access.sdk.commands.onshot

import blueid.access.sdk.BlueAsyncCommand
import blueid.access.sdk.pb.BlueCore
import blueid.access.sdk.commands.onshot.NfcExecutor.Companion.executeOssSoIdNfc

/**
 * Runs the "Format" flow over NFC as an async command.
 */
class BlueOssSidFormatCommand : BlueAsyncCommand {

    override suspend fun run(rawSettings: Any?, rawFactoryReset: Any?, extra: Any?): Any {
        val settings: BlueCore.BlueOssSidSettings? = getArgumentFromType(rawSettings, BlueCore.BlueOssSidSettings::class.java)
        // Anything but a Boolean, including null or the string "true", becomes false.
        val factoryReset: Boolean = (rawFactoryReset as? Boolean) ?: false

        return run(settings, factoryReset)
    }

    suspend fun run(settings: BlueCore.BlueOssSidSettings?, factoryReset: Boolean) {
        executeOssSoIdNfc(
            settings,
            FactoryResetAction(factoryReset)
        )
    }
}
