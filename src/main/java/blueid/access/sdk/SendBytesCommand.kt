/*
 * Sends a raw payload with the identity's token and returns whatever the terminal command returns.
 */
package blueid.access.sdk

import blueid.access.sdk.services.bluetooth.BlueDevice

suspend fun BlueDevice.sendBytes(
    identityId: String,
    action: String,
    payload: ByteArray
) = BlueTerminal.sendTerminalCommand(this, identityId, action, payload)
