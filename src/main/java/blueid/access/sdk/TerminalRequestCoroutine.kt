/*
 * Holds an identity, an expected result type and an optional action, and passes them with a
 * connection to BlueTerminal.blueTerminalRequest, returning its result.
 */
package blueid.access.sdk

import blueid.access.sdk.services.bluetooth.BlueDevice
import kotlin.reflect.KClass

/**
 * Runs [BlueTerminal.blueTerminalRequest] on the given connection.
 */
class TerminalRequestCoroutine(
    private val identityId: String,
    private val resultType: KClass<*>,
    private val action: String?,
) {
    suspend fun run(connection: BlueDevice): Any? =
        BlueTerminal.blueTerminalRequest(connection, identityId, resultType, action)
}
