package blueid.access.sdk.commands.terminal

import blueid.access.sdk.BlueAsyncCommand
import blueid.access.sdk.BlueTerminal
import blueid.access.sdk.SendOptionalMessageCommand
import blueid.access.sdk.commands.access.parseArgument
import blueid.access.sdk.core.BlueAction

open class BlueAsyncTerminalCommand(val action: BlueAction) : BlueAsyncCommand {
    /**
     * arg1 is the identity whose token is sent and arg2 the device id (named deviceMacAddress and
     * dialogName below); arg3 is ignored. The action supplies both the timeout and the command.
     */
    override suspend fun run(arg1: Any?, arg2: Any?, arg3: Any?) : Unit {
        val deviceMacAddress = parseArgument<String>(arg1)
        val dialogName = parseArgument<String>(arg2)
        return run(deviceMacAddress, dialogName)
    }

    private suspend fun run(deviceMacAddress: String, dialogName: String) {
        BlueTerminal.runTerminal(dialogName, action.timeout, SendOptionalMessageCommand(deviceMacAddress, action.name, null))
    }
}
