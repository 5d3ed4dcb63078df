package blueid.access.sdk.commands.access

import blueid.access.sdk.BlueAsyncCommand
import blueid.access.sdk.commands.onshot.OssSoNfcCommands
import blueid.access.sdk.core.BlueError
import blueid.access.sdk.core.sp.BlueOssNfc
import blueid.access.sdk.pb.BlueCore
import blueid.access.sdk.pb.BlueSDK
import blueid.access.sdk.services.SocketServices
import blueid.access.sdk.utils.blueI18n
import javax.inject.Singleton
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Settings below are read when the socket connects, so set them before each run; they are not
 * reset afterwards.
 */
@Singleton
class BlueKioskRefreshTransponderCommand(private val sdkService: SocketServices) : BlueAsyncCommand {
    internal val updateService = sdkService.kioskRefreshWebSocket
    internal val logger = sdkService.logger
    internal val TAG = "BlueKioskRefreshTransponderCommand"
    var syncEvents = false
    var syncBlacklist = false
    var showDialog = false
    var minRefreshDays = 0

    /**
     * arg0 holds the option flags and arg1 the minimum days between refreshes; they set the
     * properties above (see refreshTransponder). arg2 is ignored.
     */
    override suspend fun run(arg0: Any?, arg1: Any?, arg2: Any?): BlueSDK.BlueRefreshTransponderResult? = withContext(sdkService.dispatcher) {
        refreshTransponder(arg0, arg1)
    }

    // With the dialog enabled the card is read through the NFC dialog, otherwise the already connected transponder is used.
    internal suspend fun run(): BlueSDK.BlueRefreshTransponderResult? =
        if (showDialog) runWithDialog() else refreshConnectedTransponder()

    private suspend fun runWithDialog(): BlueSDK.BlueRefreshTransponderResult? = OssSoNfcCommands.executeOssSoNfcPauseable(
        null,
        { Pair(null, refreshConnectedTransponder()) },
        { null },
        blueI18n.nfcKioskRefreshTransponderHoldYourCardSteadyMessage,
        blueI18n.nfcOssSuccessUpdateConfigurationMessage,
        true,
        true,
    ) as BlueSDK.BlueRefreshTransponderResult?

    private suspend fun refreshConnectedTransponder(): BlueSDK.BlueRefreshTransponderResult? {
        return when (val transponder = sdkService.nfcService.awaitConnection()) {
            // A null connection is reported as Unavailable instead of waiting again.
            null -> throw BlueError(BlueCore.BlueReturnCode.Unavailable, "NFC Transponder is not connected")
            else -> refreshTransponderSession(transponder).result
        }
    }

    /**
     * Suspends until the session ends: the server's "done" resumes it with its result, while a
     * server error, a failed APDU exchange or a socket failure aborts it (see KioskSocketListener).
     */
    internal suspend fun refreshTransponderSession(transponder: BlueOssNfc) = suspendCancellableCoroutine<Any?> { continuation ->
        updateService.callback = NfcSocketChannel(this, transponder, continuation)
        // Every value is sent as a string, e.g. minRefreshDays 7 becomes "7". slimConfiguration is
        // always "true".
        updateService.connect(mapOf(
            "nfcCardId" to transponder.id,
            "syncEvents" to syncEvents.toString(),
            "syncBlacklist" to syncBlacklist.toString(),
            "minRefreshDays" to minRefreshDays.toString(),
            "slimConfiguration" to true.toString(),
        ))
        continuation.invokeOnCancellation(RefreshTransponderCancelHandler(this))
    } as Done
}
