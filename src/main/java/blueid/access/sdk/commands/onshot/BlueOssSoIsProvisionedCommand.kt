/*
 * Reads settings from the first argument and returns the Boolean result of
 * OssSoNfcCommands.executeOssSoNfc run with an IsProvisionedLambda. Both public run overloads
 * funnel into the private run.
 */
package blueid.access.sdk.commands.onshot

import blueid.access.sdk.BlueAsyncCommand
import blueid.access.sdk.pb.BlueCore

class BlueOssSoIsProvisionedCommand : BlueAsyncCommand {

    override suspend fun run(arg1: Any?, arg2: Any?, arg3: Any?): Boolean {
        return run(arg1, arg2, arg3, true)
    }

    override suspend fun run(arg1: Any?, arg2: Any?, arg3: Any?, arg4: Any?): Boolean {
        val settings = getArgumentFromType(arg1, BlueCore.BlueOssSoSettings::class.java)

        // A missing or non-Boolean fourth argument falls back to true, so the dialog is shown by
        // default.
        val showGuideLinesOnIos = arg4 as? Boolean ?: true

        return run(settings, showGuideLinesOnIos)
    }

    private suspend fun run(settings: BlueCore.BlueOssSoSettings?, showGuideLinesOnIos: Boolean): Boolean {
        return OssSoNfcCommands.executeOssSoNfc(settings, IsProvisionedLambda(), showDialog = showGuideLinesOnIos) as Boolean
    }
}
