/*
 * Loads the NFC-writer identity and its encrypted OSS SO settings, synchronizes offline access for
 * one OSS, and writes the resulting settings, plus any shared configurations, through the command.
 * invoke reads the identity, then the settings row, then the decrypted protobuf, and throws a
 * BlueError with its own return code at the first piece that is missing. The NFC work sits in a
 * suspend lambda passed to OssSoNfcCommands, and the value it hands back is cast to the
 * synchronization result. A new, acknowledgeable credential is then acknowledged, and the Boolean
 * tells whether a configuration came back.
 */
package blueid.access.sdk.commands.onshot

import blueid.access.sdk.core.BlueError
import blueid.access.sdk.core.sp.BlueOss
import blueid.access.sdk.entities.BlueAccessIdentityEntity
import blueid.access.sdk.entities.BlueOssSettingsEntity
import blueid.access.sdk.network.dto.BlueSynchronizeOfflineResult
import blueid.access.sdk.pb.BlueCore
import blueid.access.sdk.utils.I18nHolder
import kotlinx.coroutines.CoroutineScope

internal class LoadAndSynchronizeOssSoLambda(
    private val command: BlueWriteOssSoCredentialCommand,
    private val identityId: String,
    private val showDialog: Boolean,
    private val ossId: String
) {
    suspend operator fun invoke(scope: CoroutineScope): Boolean {
        // Only an identity holding the NfcWriter credential role qualifies, so an identity with
        // other roles fails here just as an unknown id does.
        val identity: BlueAccessIdentityEntity =
            this@LoadAndSynchronizeOssSoLambda.command.sdkService.appDatabase.identityRepository()
                .findByIdAndRole(identityId, BlueCore.BlueCredentialType.NfcWriter)
                ?: throw BlueError(
                    BlueCore.BlueReturnCode.SdkCredentialNotFound,
                    "Identity not found for NFC Role"
                )

        val ossSettingsEntity: BlueOssSettingsEntity =
            this@LoadAndSynchronizeOssSoLambda.command.sdkService.appDatabase.ossSettingsDao()
                .findByIdentityId(identityId)
                ?: throw BlueError(
                    BlueCore.BlueReturnCode.SdkOssEntryNotFound,
                    "OssSoSettings not found for WriteOssSoCredentialCommand"
                )
        // The settings are decrypted with the SDK key store, and a null result is reported as
        // missing settings rather than as a decoding failure.
        val decryptedOssData =
            ossSettingsEntity.decryptOssSoSettings(this@LoadAndSynchronizeOssSoLambda.command.sdkService.keyStore)
                ?: throw BlueError(
                    BlueCore.BlueReturnCode.SdkOssSoSettingsNotFound,
                    "OssSoSettings not found for WriteOssSoCredentialCommand"
                )

        // Parse protobuf using reflection
        val ossSoSettings =
            try {
                // parseDelimitedFrom expects a length prefix before the message, so raw
                // undelimited bytes would not decode as intended.
                BlueCore.BlueOssSoSettings::class.java
                    .getDeclaredMethod("parseDelimitedFrom", java.io.InputStream::class.java)
                    .invoke(null, decryptedOssData.inputStream()) as BlueCore.BlueOssSoSettings
            } catch (e: Throwable) {
                // Any failure here, including reflection errors or a failed cast, is reported as
                // InvalidArguments, and the original exception is dropped.
                throw BlueError(BlueCore.BlueReturnCode.InvalidArguments, "Error decoding message")
            }

        this@LoadAndSynchronizeOssSoLambda.command.sdkService.logger.debug(
            "BlueWriteOssSoCredentialCommand",
            ossSoSettings.toString()
        )

        // The success message goes only to the last write, so it shows once. With no shared
        // configs, the main write gets it. With two, the main write and index 0 get null and index
        // 1 gets it.
        var successStatusMessage: String? = I18nHolder.i18n.nfcOssSuccessUpdateConfigurationMessage
        val performNfc: suspend (BlueOss) -> BlueSynchronizeOfflineResult = { nfcBlueOss ->
            val data = SynchronizeOfflineNfcAccess(command.sdkService).run(
                identity.identityId,
                ossId,
                true
            )
            val configuration = data.configuration
            command.writeOssSoSettings(
                ossSoSettings = ossSoSettings,
                identityId = identityId,
                credentialId = data.credentialId,
                siteId = identity.siteId,
                configuration = configuration,
                provisioningConfiguration = data.provisioningConfiguration,
                successStatusMessage = if (data.sharedConfigurations.isEmpty()) successStatusMessage else null,
                showDialog = showDialog,
                isApplicationSwitch = false
            )

            data.sharedConfigurations.forEachIndexed { index, sharedConfig ->
                successStatusMessage = if (index == data.sharedConfigurations.size - 1)
                    I18nHolder.i18n.nfcOssSuccessUpdateConfigurationMessage
                else
                    null

                // Shared configurations reuse the main credential id, use their own DESFire AID as
                // the site argument, and are marked as application switches.
                command.writeOssSoSettings(
                    sharedConfig.ossSoSettings,
                    identityId,
                    data.credentialId,
                    sharedConfig.ossSoSettings.mifareDesfireConfig.aid,
                    sharedConfig.configuration,
                    sharedConfig.provisioningConfiguration,
                    successStatusMessage,
                    showDialog,
                    isApplicationSwitch = true
                )
            }

            data
        }

        // successStatusMessage is read at call time, so the value passed here is the initial
        // message, whatever the lambda later assigns.
        val result = OssSoNfcCommands.executeOssSoNfcWithStatus(null, performNfc, ExecuteNfcErrorLogger, successStatusMessage, showDialog) as BlueSynchronizeOfflineResult?
        if (result != null) {
            // Both flags must hold; a new credential that is not acknowledgeable is left
            // unacknowledged.
            if (result.isNewCredential && result.acknowledgeable) {
                command.acknowledgeOfflineCredential(identity, result.credentialId)
            }

            // A result without a configuration still counts as a failure for the caller, even
            // after any acknowledgement above.
            return result.configuration != null
        }

        // A null result, meaning the NFC step produced nothing, also yields false.
        return false
    }
}
