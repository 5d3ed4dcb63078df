/*
 * Refreshes an OSS SO credential over NFC. It first resolves the NfcWriter identity, then decrypts
 * and parses its stored settings, following the same lookups and error codes as the read path.
 * Inside the NFC session opened by executeOssSoNfc, it reads the lock's configuration and pushes
 * event logs for it. It then clears the events and synchronizes offline access for the credential
 * id found in that configuration. If the synchronization returns a configuration, that
 * configuration is written back, and a final read supplies the result. Events are cleared only
 * after PushEventLogs has run on the configuration read at the start of the session.
 */
package blueid.access.sdk.commands.onshot

import blueid.access.sdk.core.BlueError
import blueid.access.sdk.core.sp.BlueOss
import blueid.access.sdk.pb.BlueCore.BlueCredentialType
import blueid.access.sdk.pb.BlueCore.BlueOssSoConfiguration
import blueid.access.sdk.pb.BlueCore.BlueOssSoSettings
import blueid.access.sdk.pb.BlueCore.BlueReturnCode
import blueid.access.sdk.utils.I18nHolder
import blueid.access.sdk.utils.check
import blueid.access.sdk.utils.readOssSoConfiguration
import java.io.ByteArrayInputStream
import java.io.InputStream

internal class RefreshOssSoCredentialLambda(
    private val command: BlueRefreshOssSoCredentialCommand,
    private val credentialId: String,
    private val showDialog: Boolean
) {
    /**
     * The return value is what executeOssSoNfc yields, cast to BlueOssSoConfiguration. The block's
     * last expression is the configuration read back after any update.
     */
    suspend operator fun invoke(): BlueOssSoConfiguration {
        // Check if the identity exists for refresh oss so credential
        val identity = command.sdkService.appDatabase.identityRepository()
            .findByIdAndRole(credentialId, BlueCredentialType.NfcWriter)
            ?.toBlueAccessIdentity()
            ?: throw BlueError(
                BlueReturnCode.SdkCredentialNotFound,
                "NFC Identity not found for RefreshOssSoCredentialCommand"
            )

        // The settings are keyed by the resolved identity's identityId, not by the credentialId
        // argument.
        val ossEntity = command.sdkService.appDatabase.ossSettingsDao()
            .findByIdentityId(identity.identityId)
            ?: throw BlueError(
                BlueReturnCode.SdkOssEntryNotFound,
                "OssSoSettings not found for RefreshOssSoCredentialCommand"
            )
        // If decryption returns null, the call throws SdkOssSoSettingsNotFound, which differs from
        // the missing-row code above.
        val ossSoSettingsBytes = ossEntity.decryptOssSoSettings(command.sdkService.keyStore)
            ?: throw BlueError(
                BlueReturnCode.SdkOssSoSettingsNotFound,
                "OssSoSettings not found for RefreshOssSoCredentialCommand"
            )

        val ossSosettings = try {
            // The method is static and expects a varint length prefix ahead of the message bytes,
            // so it is invoked with a null receiver.
            val parseMethod = BlueOssSoSettings::class.java.getDeclaredMethod(
                "parseDelimitedFrom",
                InputStream::class.java
            )
            val inputStream = ByteArrayInputStream(ossSoSettingsBytes)
            parseMethod.invoke(null, inputStream) as BlueOssSoSettings
        } catch (throwable: Throwable) {
            // Reflection errors, malformed bytes and cast failures all surface as
            // InvalidArguments, and the underlying cause is dropped.
            throw BlueError(BlueReturnCode.InvalidArguments, "Error decoding message")
        }

        // Run the oss so configuration update over NFC
        return OssSoNfcCommands.executeOssSoNfc(
            storage = ossSosettings,
            block = { oss: BlueOss ->
                // Get oss so configuration
                val config = oss.readOssSoConfiguration()

                // Push the event logs
                PushEventLogs(command.sdkService, identity.identityId, config).run()

                // Clear all events
                oss.clearEvents().check()

                //sync offline access credential
                val result = SynchronizeOfflineNfcAccess(command.sdkService).run(
                    identity.identityId,
                    config.info.credentialId.id
                )

                if (result.configuration != null) {
                    // Runs only when the sync produced a configuration. The write's return code is
                    // checked before reading back, so a failure throws out of the NFC callback.
                    oss.ossSoUpdateConfiguration(
                        result.configuration,
                        false
                    )

                }
                // Get oss so configuration
                oss.readOssSoConfiguration()
            },
            successMessage = I18nHolder.i18n.nfcOssSuccessUpdateConfigurationMessage,
            showDialog = showDialog
        ) as BlueOssSoConfiguration
    }
}
