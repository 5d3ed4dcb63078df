package blueid.access.sdk

import blueid.access.sdk.services.bluetooth.BlueDevice
import kotlin.reflect.KClass

/**
 * Runs [BlueTerminal.blueTerminalRequest] on the given connection.
 */
class TerminalRequestCoroutine(
    private val command: String,
    private val resultType: KClass<*>,
    private val payload: String?,
) {
    /**
     * The connection is passed on each call, so one instance can serve several devices.
     */
    suspend fun run(connection: BlueDevice): Any? =
        BlueTerminal.blueTerminalRequest(connection, command, resultType, payload)
}
