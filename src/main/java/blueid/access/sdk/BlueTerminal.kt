package blueid.access.sdk

import blueid.access.sdk.core.AccessSessionConfig
import blueid.access.sdk.core.BlueError
import blueid.access.sdk.data.BlueEventType
import blueid.access.sdk.data.BlueTerminalRequest
import blueid.access.sdk.data.BlueTerminalResult
import blueid.access.sdk.pb.BlueCore
import blueid.access.sdk.services.BlueEventListenerManager
import blueid.access.sdk.services.bluetooth.BlueDevice
import blueid.access.sdk.utils.accessTypeOf
import com.google.protobuf.ByteString
import java.io.ByteArrayInputStream
import java.io.InputStream
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.jvm.internal.Ref
import kotlin.reflect.KClass
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

/**
 * The terminal runner. A run finds the scanned device by id, connects, runs the caller's block
 * within the timeout and disconnects. A terminal command sends the token stored for the identity,
 * device and action through [BlueDevice.writeBytes] and gives back the data of the terminal's
 * BlueSPResult.
 */
object BlueTerminal {

    /**
     * Runs [block] on the connected device [deviceId]. Past [timeoutSeconds] the block is
     * interrupted and the run fails with Timeout; the device is disconnected in every case.
     */
    suspend fun <T> runTerminal(deviceId: String, timeoutSeconds: Long, block: suspend (BlueDevice) -> T): T =
        runWithin(deviceId, timeoutSeconds * 1000, block)

    /**
     * [runTerminal] in the form the command helpers call it; [identityId] is the identity whose
     * tokens the block sends.
     */
    suspend fun <T> blueTerminalRun(identityId: String, deviceId: String, timeoutSeconds: Long, block: suspend (BlueDevice) -> T): T =
        runTerminal(deviceId, timeoutSeconds, block)

    /**
     * [runTerminalRequests] in the form [TerminalRunCoroutine] calls it.
     */
    suspend fun blueTerminalRun(
        identityId: String,
        deviceId: String,
        requests: List<BlueTerminalRequest>,
        completion: (Result<List<BlueTerminalResult>>) -> Unit,
        timeout: Double,
    ) = runTerminalRequests(identityId, deviceId, requests, { completion(it) }, timeout)

    /**
     * Sends the requests in turn on one connection with [identityId]'s tokens. Each result is
     * fired as a TerminalResult event and [progress] gets the percentage done. A request the
     * terminal refuses ends the run with its status as the last result. [terminalCompletion] gets
     * the results, or the failure of the run itself (device not found, timeout, link lost).
     */
    suspend fun runTerminalRequests(
        identityId: String,
        deviceId: String,
        terminalRequests: List<BlueTerminalRequest>,
        terminalCompletion: suspend (Result<List<BlueTerminalResult>>) -> Unit,
        timeout: Double,
        progress: ((Double) -> Unit)? = null,
    ) {
        val outcome = runCatching {
            runWithin(deviceId, (timeout * 1000).toLong()) { device ->
                val results = mutableListOf<BlueTerminalResult>()
                for ((index, request) in terminalRequests.withIndex()) {
                    val result = try {
                        val data = sendTerminalCommand(device, identityId, request.action, request.data)
                        BlueTerminalResult(BlueCore.BlueReturnCode.Ok, data)
                    } catch (e: BlueError) {
                        BlueTerminalResult(e.returnCode, null)
                    }
                    results.add(result)
                    BlueEventListenerManager.blueFireListeners(BlueEventType.TerminalResult(result))
                    progress?.invoke((index + 1) * 100.0 / terminalRequests.size)
                    if (result.status != BlueCore.BlueReturnCode.Ok) break
                }
                results
            }
        }
        terminalCompletion(outcome)
    }

    /**
     * Sends [action] to the connected [device] with the token stored for [identityId] on that
     * device; [data] (delimited protobuf) goes along in the token's command. Returns the data of
     * the terminal's reply.
     */
    suspend fun sendTerminalCommand(
        device: BlueDevice,
        identityId: String,
        action: String?,
        data: ByteArray? = null,
    ): ByteArray? {
        val deviceId = device.getDeviceInfo().deviceId
        val token = Sdk.terminalRepository.getTerminalToken(identityId, deviceId, action)
            ?: throw BlueError(BlueCore.BlueReturnCode.SdkSpTokenNotFound, "No token for $action on device $deviceId")
        val request = if (data == null) token else token.toBuilder()
            .setCommand(token.command.toBuilder().setData(ByteString.copyFrom(data)))
            .build()
        return device.writeBytes(request.toByteArray())
    }

    /**
     * Sends [action] like [sendTerminalCommand] and decodes the reply as the delimited message
     * [resultType].
     */
    suspend fun blueTerminalRequest(device: BlueDevice, identityId: String, resultType: KClass<*>, action: String?): Any? {
        val reply = sendTerminalCommand(device, identityId, action, null)
            ?: throw BlueError(BlueCore.BlueReturnCode.InvalidState, " While executing terminal command")
        return try {
            resultType.java.getDeclaredMethod("parseDelimitedFrom", InputStream::class.java)
                .invoke(null, ByteArrayInputStream(reply))
        } catch (e: Throwable) {
            throw BlueError(BlueCore.BlueReturnCode.InvalidArguments, "Error decoding message")
        }
    }

    /**
     * The token [identityId] holds on [deviceId] for [action], or for the action of [config] when
     * [action] is null. With [accessType], only a token granting that access type is taken.
     */
    fun findTokenForCommand(
        identityId: String,
        deviceId: String,
        config: AccessSessionConfig,
        action: String?,
        accessType: BlueCore.BlueAccessType?,
    ): BlueCore.BlueSPToken {
        val command = action ?: config.action
        val token = Sdk.terminalRepository.getTerminalToken(identityId, deviceId, command)
            ?: throw BlueError(BlueCore.BlueReturnCode.SdkSpTokenNotFound, "No token for $command on device $deviceId")
        if (accessType != null && accessTypeOf(token) != accessType) {
            throw BlueError(BlueCore.BlueReturnCode.SdkSpTokenNotFound, "No token for $accessType on device $deviceId")
        }
        return token
    }

    private suspend fun <T> runWithin(deviceId: String, timeoutMillis: Long, block: suspend (BlueDevice) -> T): T {
        val device = Sdk.scannerService.getBlueDevice(deviceId)
            ?: throw BlueError(BlueCore.BlueReturnCode.SdkDeviceNotFound, "Device [$deviceId] not found")
        val target = Ref.ObjectRef<Any?>().apply { element = device }
        try {
            return withTimeout(timeoutMillis) {
                device.connect()
                // The native request blocks its thread; running the block interruptibly lets the
                // timeout end it.
                @Suppress("UNCHECKED_CAST")
                InterruptibleBlockingCoroutine(EmptyCoroutineContext, { block(it as BlueDevice) }, target).run() as T
            }
        } catch (e: TimeoutCancellationException) {
            throw BlueError(BlueCore.BlueReturnCode.Timeout, "Device [$deviceId]", e)
        } finally {
            device.disconnect()
        }
    }
}
