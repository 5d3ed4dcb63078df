package blueid.access.sdk.commands.terminal

import blueid.access.sdk.BlueAsyncCommand
import blueid.access.sdk.BlueTerminal
import blueid.access.sdk.SendOptionalMessageCommand
import blueid.access.sdk.commands.access.parseArgument
import blueid.access.sdk.core.BlueAction

open class BlueAsyncTerminalCommand(val action: BlueAction) : BlueAsyncCommand {
    /**
     * arg1 must be the device MAC address and arg2 the dialog name; arg3 is ignored. The action
     * supplies both the timeout and the command.
     */
    override suspend fun run(arg1: Any?, arg2: Any?, arg3: Any?) : Unit {
        val deviceMacAddress = parseArgument(arg1, String::class.java)
        val dialogName = parseArgument(arg2, String::class.java)
        return run(deviceMacAddress, dialogName)
    }

    private suspend fun run(deviceMacAddress: String, dialogName: String) {
        BlueTerminal.runTerminal(dialogName, action.timeout, SendOptionalMessageCommand(deviceMacAddress, action.command, null, null))
    }
}
