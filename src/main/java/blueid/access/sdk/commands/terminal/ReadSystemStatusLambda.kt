/*
 * Sends one terminal command to a connected device and decodes the reply as a length-delimited
 * BlueSystemStatus protobuf. A missing reply fails with InvalidState, and any decoding error is
 * replaced by a BlueError with InvalidArguments, so callers see only BlueError from this step.
 */
package blueid.access.sdk.commands.terminal

import blueid.access.sdk.BlueTerminal
import blueid.access.sdk.core.BlueError
import blueid.access.sdk.pb.BlueCore
import blueid.access.sdk.pb.BlueSystem
import blueid.access.sdk.services.bluetooth.BlueDevice

class ReadSystemStatusLambda(
    private val action: String,
    private val identityId: String
) : suspend (BlueDevice) -> BlueSystem.BlueSystemStatus {
    override suspend fun invoke(blueDevice: BlueDevice): BlueSystem.BlueSystemStatus {
        val statusResponse = BlueTerminal.sendTerminalCommand(
            blueDevice,
            identityId,
            action
        )

        statusResponse?.let {
            try {
                return BlueSystem.BlueSystemStatus.parseDelimitedFrom(it.inputStream())
            } catch (ex : Throwable) {
                throw BlueError(BlueCore.BlueReturnCode.InvalidArguments, "Error decoding message")
            }
        } ?: throw BlueError(BlueCore.BlueReturnCode.InvalidState, " While executing terminal command")
    }
}
