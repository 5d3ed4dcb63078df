package blueid.access.sdk.commands.access

import blueid.access.sdk.BlueAsyncCommand
import blueid.access.sdk.commands.onshot.runWithNfcDialog
import blueid.access.sdk.core.BlueError
import blueid.access.sdk.core.sp.BlueOssNfc
import blueid.access.sdk.pb.BlueCore
import blueid.access.sdk.pb.BlueSDK
import blueid.access.sdk.services.SocketServices
import blueid.access.sdk.utils.blueI18n
import javax.inject.Singleton
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Settings below are read when the socket connects, so set them before each run; they are not
 * reset afterwards.
 */
@Singleton
internal class BlueKioskRefreshTransponderCommand(private val sdkService: SocketServices) : BlueAsyncCommand {
    private val updateService = sdkService.kioskRefreshSocket
    private val sessionService = sdkService.logger
    var syncEvents = false
    var syncBlacklist = false
    var showDialog = false
    var minRefreshDays = 0

    /**
     * All three arguments are ignored. The outcome depends only on the properties above.
     */
    override suspend fun run(arg0: Any?, arg1: Any?, arg2: Any?): BlueSDK.BlueRefreshTransponderResult? = withContext(sdkService.dispatcher) {
        run()
    }

    // With the dialog enabled the card is read through the NFC dialog, otherwise the already connected transponder is used.
    private suspend fun run(): BlueSDK.BlueRefreshTransponderResult? =
        if (showDialog) runWithDialog() else refreshConnectedTransponder()

    private suspend fun runWithDialog(): BlueSDK.BlueRefreshTransponderResult? = runWithNfcDialog(
        null,
        { refreshConnectedTransponder() },
        { },
        blueI18n.nfcKioskRefreshTransponderHoldYourCardSteadyMessage,
        blueI18n.nfcOssSuccessUpdateConfigurationMessage,
        true,
        true,
    )

    private suspend fun refreshConnectedTransponder(): BlueSDK.BlueRefreshTransponderResult? {
        return when (val transponder = sdkService.nfcService.awaitConnection()) {
            // A null connection is reported as Unavailable instead of waiting again.
            null -> throw BlueError(BlueCore.BlueReturnCode.Unavailable, "NFC Transponder is not connected")
            else -> refreshTransponderSession(transponder).result
        }
    }

    /**
     * Suspends until the first socket callback arrives. A server error or any cloud request fails
     * the call; a response writes its log entry and then refreshes the card.
     */
    private suspend fun refreshTransponderSession(transponder: BlueOssNfc) = suspendCancellableCoroutine<RefreshTransponderOutcome> { continuation ->
        val callback = NfcSocketChannel(
            onError = { pb, ex ->
                continuation.resumeWithException(BlueError(pb, ex))
            },
            onRequest = { command ->
                continuation.resumeWithException(BlueError(BlueCore.BlueReturnCode.InvalidResponse, "Cloud asked for '${command.asString.ifBlank { "unknown" }}' command"))
            },
            onResponse = {
                sessionService.append(it.logEntry)
                it.claim?.let { claim ->
                    if (claim.reload) continuation.resumeWithException(BlueError(BlueCore.BlueReturnCode.OutOfDate, claim.failureMessage.ifBlank { "Config is out of date" }))
                    else if (claim.result != BlueCore.BlueReturnCode.Ok) continuation.resumeWithException(BlueError(claim.result, claim.failureMessage))
                }
                val result = transponder.refreshConfig(it.logs, it.configList)
                continuation.resume(RefreshTransponderOutcome(result?.let { transponder.deviceId.value }, result))
            })
        // Every value is sent as a string, e.g. minRefreshDays 7 becomes "7". slimConfiguration is
        // always "true".
        updateService.connect2(mapOf(
            "nfcCardId" to transponder.id,
            "syncEvents" to syncEvents.toString(),
            "syncBlacklist" to syncBlacklist.toString(),
            "minRefreshDays" to minRefreshDays.toString(),
            "slimConfiguration" to true.toString(),
        ))
        updateService.setCallback(callback)
        // The cancellation handler cannot suspend, so runBlocking holds the cancelling thread
        // until the socket has disconnected.
        continuation.invokeOnCancellation { cause ->
            runBlocking {
                updateService.disconnect(cause)
            }
        }
    }
}
