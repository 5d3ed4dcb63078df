package blueid.access.sdk.commands.access

import android.content.Context

import blueid.access.sdk.BlueAccessCommand
import blueid.access.sdk.services.SdkService

import kotlinx.coroutines.withContext

import no.nordicsemi.android.dfu.DfuServiceInitiator

class BlueUpdateAccessDeviceFirmwareCommand constructor(
    @JvmField val context: Context,
    sdkService: SdkService
) : BlueAccessCommand(sdkService) {

    init {
        // The DFU notification channel is created when the command is built, so it already exists
        // before any update starts.
        DfuServiceInitiator.createDfuNotificationChannel(context)
    }

    /**
     * arg0 and arg1 must unwrap to strings. arg2 may be null. The update is prepared on the SDK
     * dispatcher.
     */
    override suspend fun run(arg0: Any?, arg1: Any?, arg2: Any?): Any? =
        unwrap<String>(arg0) { arg0string ->
            unwrap<String>(arg1) { arg1string ->
                // The third argument is optional and falls back to null
                unwrap<Boolean?>(arg2) { arg2bool ->
                    withContext(sdkService.dispatcher) {
                        PrepareFirmwareUpdate(
                            this@BlueUpdateAccessDeviceFirmwareCommand,
                            arg0string,
                            arg1string,
                            arg2bool
                        )
                    }
                }
            }
        }
}
