/*
 * Runs caller code against the currently connected NFC tag as a BlueOssId, after first running
 * blueOssSoIdGetStorageExt for the MifareDesfire transponder type, optionally with encoded
 * settings. The tag comes from the DI component's NFC provider state flow; every failure along the
 * way, from a missing tag to the handler's own exceptions, goes to the error handler and yields
 * null instead of propagating.
 */
package blueid.access.sdk.commands.onshot

import blueid.access.sdk.Sdk
import blueid.access.sdk.core.BlueError
import blueid.access.sdk.core.sp.BlueOssId
import blueid.access.sdk.core.sp.BlueOssNfc
import blueid.access.sdk.di.DaggerSdkComponent
import blueid.access.sdk.pb.BlueCore
import blueid.access.sdk.utils.I18nHolder

abstract class NfcExecutor {

    companion object {
        /**
         * Exposes the function as a static method to Java callers.
         */
        @JvmStatic
        fun <T> executeOssSoIdNfc(
            configuration: BlueCore.BlueOssSidSettings?,
            handler: (BlueOssId) -> T,
            errorHandler: (Throwable) -> Unit = ExecuteErrorLogger.defaultErrorHandler
        ): T? {
            return try {
                // Any other component type throws ClassCastException, caught below like every
                // other failure.
                val component = Sdk.sdkComponent as DaggerSdkComponent
                val nfcProvider = component.nfcProvider
                val tagState = nfcProvider.get().tagStateFlow.value as BlueOssNfc?
                val ossId = tagState?.asBlueOssId()
                if (ossId != null) {
                    val result = if (configuration != null) {
                        val buf = I18nHolder.toDirectBuffer(I18nHolder.encode(configuration))
                        val statusCode = ossId.blueOssSoIdGetStorageExt(
                            BlueCore.BlueTransponderType.MifareDesfire.number,
                            buf,
                            null,
                        )
                        I18nHolder.toReturnCode(statusCode)
                    } else {
                        val statusCode = ossId.blueOssSoIdGetStorageExt(
                            BlueCore.BlueTransponderType.MifareDesfire.number,
                            null,
                            null,
                        )
                        I18nHolder.toReturnCode(statusCode)
                    }
                    I18nHolder.checkReturnCode(result)
                    // Reached only when checkReturnCode returns normally; the handler's value
                    // becomes the result.
                    handler(ossId)
                } else throw BlueError(
                    BlueCore.BlueReturnCode.InvalidState,
                    "NFC tag not connected",
                )
            } catch (e: Throwable) {
                errorHandler(e)
                null
            }
        }
    }
}
