/*
 * Reads the remaining memory of an OSS medium for an identity. The argument is resolved to an
 * identity id, which must have an NfcWriter identity and stored OSS settings. Those settings are
 * decrypted with the SDK key store and parsed as a length-delimited BlueOssSoSettings message. An
 * NFC session is then run with a dialog, and the memory value travels back from the lambda through
 * a shared IntRef.
 */
package blueid.access.sdk.commands.onshot

import blueid.access.sdk.core.BlueError
import blueid.access.sdk.pb.BlueCore
import blueid.access.sdk.pb.BlueCore.BlueCredentialType
import blueid.access.sdk.pb.BlueCore.BlueReturnCode
import com.google.protobuf.Message
import java.io.InputStream
import kotlin.jvm.internal.Ref

internal class ReadRemainingMemoryWorker(
    private val argument: Any?,
    private val memoryCommand: GetRemainingMemory
) {
    suspend fun run(): Int {
        // A String argument is used directly as the identity id; a null argument fails with
        // InvalidArguments, as do unhandled types.
        val identityId = argument?.let { arg ->
            when {
                arg is String -> arg

                Message::class.java.isAssignableFrom(String::class.java) && arg is ByteArray -> {
                    String::class.java.getDeclaredMethod("parseDelimitedFrom", InputStream::class.java)
                        .invoke(null, arg.inputStream()) as String
                }

                else -> throw BlueError(
                    BlueReturnCode.InvalidArguments,
                    "Else Invalid argument type: ${arg::class.java.simpleName}"
                )
            }
        } ?: throw BlueError(
            BlueReturnCode.InvalidArguments,
            "Argument is null for type ${String::class.java.simpleName}"
        )

        //identity and oss settings validation
        memoryCommand.sdkService.database.identityDao().findByIdAndRole(
            identityId,
            BlueCredentialType.NfcWriter
        ) ?: throw BlueError(
            BlueReturnCode.SdkCredentialNotFound,
            "Identity not found for NFC Role"
        )

        // Each lookup step fails with its own return code: a missing identity, a missing settings
        // entry, or a null decryption result.
        val ossSoSettingsEntry = memoryCommand.sdkService.database.ossSettingsDao()
            .findByIdentityId(identityId)
            ?: throw BlueError(
                BlueReturnCode.SdkOssEntryNotFound,
                "OssSoSettings not found for WriteOssSoCredentialCommand"
            )
        val ossSoSettingsData =
            ossSoSettingsEntry.decryptOssSoSettings(keyStore = memoryCommand.sdkService.keyStore)
                ?: throw BlueError(
                    BlueReturnCode.SdkOssSoSettingsNotFound,
                    "OssSoSettings not found for WriteOssSoCredentialCommand"
                )

        val blueOssSoSetting = try {
            BlueCore.BlueOssSoSettings::class.java.getDeclaredMethod(
                "parseDelimitedFrom",
                InputStream::class.java
            )
                .invoke(null, ossSoSettingsData.inputStream()) as BlueCore.BlueOssSoSettings
        } catch (e: Throwable) {
            // Any parsing failure, including a reflection error, becomes InvalidArguments, and the
            // original cause is not kept.
            throw BlueError(
                BlueReturnCode.InvalidArguments,
                "Error decoding message"
            )
        }

        val memoryRef: Ref.IntRef = Ref.IntRef()
        OssSoNfcCommands.executeOssSoNfc(
            blueOssSoSetting, block = ReadRemainingMemoryLambda(
                memoryRef = memoryRef
            ),
            successMessage = "Read remaining memory",
            showDialog = true
        )

        // IntRef starts at 0, so this is 0 unless the lambda stored a value.
        return memoryRef.element
    }
}
