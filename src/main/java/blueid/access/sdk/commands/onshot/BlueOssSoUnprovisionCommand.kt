/*
 * Takes settings from the first argument and passes OssSoNfcCommands.executeOssSoNfc a lambda
 * calling ossSoUnprovision, ignoring any result.
 */
package blueid.access.sdk.commands.onshot

import blueid.access.sdk.BlueAsyncCommand
import blueid.access.sdk.pb.BlueCore

class BlueOssSoUnprovisionCommand : BlueAsyncCommand {

    override suspend fun run(arg1: Any?, arg2: Any?, arg3: Any?) {
        run(arg1, arg2, arg3, true)
    }

    override suspend fun run(arg1: Any?, arg2: Any?, arg3: Any?, arg4: Any?) {
        val settings = getArgumentFromType(arg1, BlueCore.BlueOssSoSettings::class.java)

        // Only a Boolean fourth argument can turn the dialog off. Null or any other type gives
        // true.
        val showGuideLinesOnIos = arg4 as? Boolean ?: true

        run(settings, showGuideLinesOnIos)
    }

    private suspend fun run(settings: BlueCore.BlueOssSoSettings?, showGuideLinesOnIos: Boolean) {
        OssSoNfcCommands.executeOssSoNfc(settings, { it.ossSoUnprovision() }, showDialog = showGuideLinesOnIos)
    }
}
