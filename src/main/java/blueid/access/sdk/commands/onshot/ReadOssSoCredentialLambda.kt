/*
 * Resolves the NfcWriter identity for a credential id and loads that identity's stored OSS SO
 * settings. It decrypts them with the service key store and parses them as a length-delimited
 * protobuf message. The settings are then passed to BlueOssSoReadConfigurationCommand, which
 * produces the configuration. Each step that finds nothing throws a BlueError with its own return
 * code.
 */
package blueid.access.sdk.commands.onshot

import blueid.access.sdk.core.BlueError
import blueid.access.sdk.pb.BlueCore.BlueCredentialType
import blueid.access.sdk.pb.BlueCore.BlueOssSoConfiguration
import blueid.access.sdk.pb.BlueCore.BlueOssSoSettings
import blueid.access.sdk.pb.BlueCore.BlueReturnCode
import java.io.ByteArrayInputStream
import java.io.InputStream

internal class ReadOssSoCredentialLambda(
    private val command: BlueReadOssSoCredentialCommand,
    private val credentialId: String,
    private val showDialog: Boolean
) {
    suspend operator fun invoke(): BlueOssSoConfiguration? {

        // The lookup is limited to the NfcWriter role, so an id held under another role is
        // reported as not found.
        val identity = command.sdkService.appDatabase.identityRepository()
            .findByIdAndRole(credentialId, BlueCredentialType.NfcWriter)
            ?.toBlueAccessIdentity()
            ?: throw BlueError(
                BlueReturnCode.SdkCredentialNotFound,
                "NfcWriter Identity not found for ReadOssSoCredentialCommand"
            )

        val ossEntity = command.sdkService.appDatabase.ossSettingsDao()
            .findByIdentityId(identity.identityId)
            ?: throw BlueError(
                BlueReturnCode.SdkOssEntryNotFound,
                "OssSoSettings not found for ReadOssSoCredentialCommand"
            )
        // A stored row whose decryption yields null is reported as SdkOssSoSettingsNotFound, which
        // is separate from a missing row (SdkOssEntryNotFound).
        val ossSoSettingsBytes = ossEntity.decryptOssSoSettings(command.sdkService.keyStore)
            ?: throw BlueError(
                BlueReturnCode.SdkOssSoSettingsNotFound,
                "OssSoSettings not found for ReadOssSoCredentialCommand"
            )

        val ossSosettings = try {
            // parseDelimitedFrom is static and reads a varint length prefix before the message
            // bytes, so it is invoked with a null receiver.
            val parseMethod = BlueOssSoSettings::class.java.getDeclaredMethod(
                "parseDelimitedFrom",
                InputStream::class.java
            )
            val inputStream = ByteArrayInputStream(ossSoSettingsBytes)
            parseMethod.invoke(null, inputStream) as BlueOssSoSettings
        } catch (throwable: Throwable) {
            // Any failure becomes InvalidArguments, whether from reflection, bad bytes or a failed
            // cast, and the original cause is not kept.
            throw BlueError(BlueReturnCode.InvalidArguments, "Error decoding message")
        }

        // showDialog is passed through unchanged to the read step.
        return BlueOssSoReadConfigurationCommand(command.sdkService.logger).run(
            ossSosettings, null, null,
            showDialog
        )
    }
}
