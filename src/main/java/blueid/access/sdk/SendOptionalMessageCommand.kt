package blueid.access.sdk

import blueid.access.sdk.services.bluetooth.BlueDevice
import blueid.access.sdk.utils.I18nHolder
import com.google.protobuf.Message

suspend fun BlueDevice.sendOptionalMessage(
    serviceId: String,
    characteristicId: String,
    message: Message?
) {
    // A null message sends a null payload, and the command's result is discarded.
    BlueTerminal.sendTerminalCommand(
        this,
        serviceId,
        characteristicId,
        message?.let { I18nHolder.encode(it) }
    )
}
