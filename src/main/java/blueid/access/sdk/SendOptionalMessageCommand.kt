/*
 * Sends an action for an identity with an optional protobuf message, either directly as an
 * extension or through a class whose instances can be kept and later run as a device block.
 */
package blueid.access.sdk

import blueid.access.sdk.services.bluetooth.BlueDevice
import blueid.access.sdk.utils.I18nHolder
import com.google.protobuf.Message

/**
 * A terminal run's block that sends [action] with [identityId]'s token and the optional [message].
 */
class SendOptionalMessageCommand(
    private val identityId: String,
    private val action: String,
    private val message: Message?,
) : suspend (BlueDevice) -> Unit {
    override suspend fun invoke(device: BlueDevice) = device.sendOptionalMessage(identityId, action, message)
}

suspend fun BlueDevice.sendOptionalMessage(
    identityId: String,
    action: String,
    message: Message?
) {
    BlueTerminal.sendTerminalCommand(
        this,
        identityId,
        action,
        message?.let { I18nHolder.encode(it) }
    )
}
