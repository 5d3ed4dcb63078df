package blueid.access.sdk.commands.terminal

import blueid.access.sdk.BlueAsyncCommand
import blueid.access.sdk.BlueTerminal
import blueid.access.sdk.SendOptionalMessageCommand
import blueid.access.sdk.commands.access.parseArgument
import blueid.access.sdk.core.BlueAction

open class BlueAsyncTerminalCommand(val action: BlueAction) : BlueAsyncCommand {
    /**
     * arg1 is the identity whose token is sent and arg2 the device id; arg3 is ignored. The action
     * supplies both the timeout and the command.
     */
    override suspend fun run(arg1: Any?, arg2: Any?, arg3: Any?) : Unit {
        val identityId = parseArgument<String>(arg1)
        val deviceId = parseArgument<String>(arg2)
        return run(identityId, deviceId)
    }

    private suspend fun run(identityId: String, deviceId: String) {
        BlueTerminal.runTerminal(deviceId, action.timeout, SendOptionalMessageCommand(identityId, action.name, null))
    }
}
