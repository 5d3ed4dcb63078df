/*
 * Formats an OSS SO credential. It finds the NFC-writer credential by id, loads the OSS settings
 * stored for that credential's identity, and decrypts them with the SDK key store. It then decodes
 * them as a length-delimited BlueOssSoSettings message and hands that to a new
 * BlueOssSoFormatCommand. Each lookup is keyed by the result of the one before, and each missing
 * piece stops the run with its own BlueError code.
 */
package blueid.access.sdk.commands.onshot

import blueid.access.sdk.core.BlueError
import blueid.access.sdk.pb.BlueCore
import blueid.access.sdk.pb.BlueCore.BlueReturnCode
import java.io.ByteArrayInputStream
import java.io.InputStream

class FormatOssSoCredentialRunner(
    private val command: BlueFormatOssSoCredentialCommand,
    private val credentialId: String
){



    suspend fun run() {
        val identityDao = command.sdkService.database.accessIdentityDao()
        // Only a credential stored with the NfcWriter role matches, so the same id under another
        // role counts as not found.
        val credential =  identityDao.findByIdAndRole(credentialId, BlueCore.BlueCredentialType.NfcWriter)
            ?.toBlueAccessIdentity()
            ?: throw BlueError(BlueReturnCode.SdkCredentialNotFound, "Credential not found for FormatOssSoCredentialCommand")

        val ossSettingsDao = command.sdkService.database.ossSettingsDao()
        val ossSettings = ossSettingsDao.findByIdentityId(credential.identityId)
            ?: throw BlueError(BlueReturnCode.SdkOssEntryNotFound, "OssSoSettings not found for FormatOssSoCredentialCommand")

        val decrypted = ossSettings.decryptOssSoSettings(command.sdkService.keyStore)
            ?: throw BlueError(BlueReturnCode.SdkOssSoSettingsNotFound, "OssSoSettings not found for FormatOssSoCredentialCommand")

        // Parse the length-delimited protobuf settings
        val settings = try {
            // Any failure here, including an empty decrypted array whose parse yields null and
            // fails the cast, surfaces as InvalidArguments.
            BlueCore.BlueOssSoSettings::class.java
                .getDeclaredMethod("parseDelimitedFrom", InputStream::class.java)
                .invoke(null, ByteArrayInputStream(decrypted)) as BlueCore.BlueOssSoSettings
        } catch (e: Throwable) {
            throw BlueError(BlueReturnCode.InvalidArguments, "Error decoding message")
        }
        BlueOssSoFormatCommand().run(settings, true)
    }

}
