package blueid.access.sdk.commands.access

import android.content.Context

import blueid.access.sdk.BlueAccessCommand
import blueid.access.sdk.services.SocketServices

import kotlinx.coroutines.withContext

import no.nordicsemi.android.dfu.DfuServiceInitiator

class BlueUpdateAccessDeviceFirmwareCommand constructor(
    @JvmField val context: Context,
    sdkService: SocketServices
) : BlueAccessCommand(sdkService) {

    init {
        // The DFU notification channel is created when the command is built, so it already exists
        // before any update starts.
        DfuServiceInitiator.createDfuNotificationChannel(context)
    }

    /**
     * arg0 (identity id) and arg1 (device id) must be strings. arg2 (test mode) may be null. The
     * update is prepared and run on the SDK dispatcher.
     */
    override suspend fun run(arg0: Any?, arg1: Any?, arg2: Any?): Any? =
        parseArgument<String>(arg0).let { identityId ->
            parseArgument<String>(arg1).let { deviceId ->
                // The third argument is optional and falls back to null
                arg2?.let { parseArgument<Boolean>(it) }.let { testMode ->
                    withContext(sdkService.dispatcher) {
                        PrepareFirmwareUpdate(
                            this@BlueUpdateAccessDeviceFirmwareCommand,
                            identityId,
                            deviceId,
                            testMode
                        )(this)
                    }
                }
            }
        }
}
