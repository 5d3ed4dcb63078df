/*
 * Refreshes every NFC-writer credential on its OSS SO medium and reports a status for each
 * identity. Identities of type NfcWriter are listed through BlueAccessGetIdentitiesCommand. Each
 * identity's stored settings are loaded from the app database, decrypted with the SDK key store
 * and parsed. They are then passed to OssSoNfcCommands.executeOssSoNfc together with a block that
 * reads the medium, uploads its event log, clears events, synchronizes offline access and writes a
 * new configuration when one is returned. The per-identity results are gathered into
 * BlueRefreshOssSoIdentities, and a single Failed status turns the whole call into a BlueError.
 */
package blueid.access.sdk.commands.onshot

import blueid.access.sdk.commands.access.BlueAccessGetIdentitiesCommand
import blueid.access.sdk.core.BlueError
import blueid.access.sdk.pb.BlueCore
import blueid.access.sdk.pb.BlueCore.BlueOssSoSettings
import blueid.access.sdk.pb.BlueCore.BlueReturnCode
import blueid.access.sdk.pb.BlueSDK.BlueIdentitiesList
import blueid.access.sdk.pb.BlueSDK.BlueRefreshOssSoCredentialStatus
import blueid.access.sdk.pb.BlueSDK.BlueRefreshOssSoIdentities
import blueid.access.sdk.pb.BlueSDK.BlueRefreshOssSoIdentity
import blueid.access.sdk.utils.I18nHolder
import blueid.access.sdk.utils.readOssSoConfiguration
import kotlinx.coroutines.CoroutineScope

/**
 * The input only carries the optional dialog flag; command supplies the sdkService used for
 * identities, the database, the key store and the follow-up commands.
 */
class RefreshOssSoCredentialsWorker(
    private val input: Any?,
    private val command: BlueRefreshOssSoCredentialsCommand
) {

    /**
     * Declared as a CoroutineScope extension, so it must be called from inside a scope. Identities
     * are processed strictly one after another, so each medium interaction finishes before the
     * next identity starts.
     */
    suspend fun CoroutineScope.invoke(): BlueRefreshOssSoIdentities {
        // A null or non-Boolean input shows the dialog.
        val showDialog = (input as? Boolean) ?: true

        val allCredentials = BlueAccessGetIdentitiesCommand(command.sdkService).run(
            type = BlueCore.BlueCredentialType.NfcWriter
        )

        // An empty identity list is an error rather than an empty result.
        if (allCredentials.identitiesCount == 0) {
            throw BlueError(
                BlueReturnCode.SdkCredentialNotFound,
                "No credentials found for RefreshOssSoCredentialsCommand"
            )
        }

        // mapNotNull drops identities whose NFC session returns null. A throw for any identity
        // ends the loop, and results already gathered for earlier identities are lost even though
        // their media were already touched.
        val result = allCredentials.identitiesList.mapNotNull { identity ->
            val ossSoSettingsEntity = command.sdkService.appDatabase.ossSettingsDao()
                .findByIdentityId(identity.identityId) ?: throw BlueError(
                BlueReturnCode.SdkOssEntryNotFound,
                "OssSoSettings not found for RefreshOssSoCredentialsCommand"
            )

            // A null result from decryption, for example when the key store cannot open the entry,
            // is reported as missing settings.
            val ossSoSettingsBytes = ossSoSettingsEntity.decryptOssSoSettings(command.sdkService.keyStore)
                ?: throw BlueError(
                    BlueReturnCode.SdkOssSoSettingsNotFound,
                    "OssSoSettings not found for RefreshOssSoCredentialsCommand"
                )
            // The bytes are read as a length-delimited message. A null result (end of stream)
            // trips the !!, and any parse exception is replaced by InvalidArguments.
            val ossSoSettings = try {
                BlueOssSoSettings
                    .parseDelimitedFrom(ossSoSettingsBytes.inputStream())!!
            } catch (e: Throwable) {
                throw BlueError(BlueReturnCode.InvalidArguments, "Error decoding message")
            }

            val message = I18nHolder.i18n.nfcOssSuccessUpdateConfigurationMessage

            // The block receives the connected medium as it. Its returned identity becomes the
            // executeOssSoNfc result, which is cast back to a nullable BlueRefreshOssSoIdentity.
            OssSoNfcCommands.executeOssSoNfc(
                ossSoSettings,
                {
                    val resultBuilder =
                        BlueRefreshOssSoIdentity.getDefaultInstance().toBuilder()
                            .setIdentityId(identity.identityId)

                    // A medium that is not provisioned or cannot be queried is reported as unsupported
                    runCatching {
                        if (!it.isProvisioned) {
                            resultBuilder
                                .setStatus(
                                    BlueRefreshOssSoCredentialStatus.Unsupported
                                )
                        } else {
                            // Any exception thrown after the provisioning check lands in the
                            // Failed branch below. That includes an exception after Succeeded was
                            // already set, which overwrites the status.
                            runCatching {
                                val dialogResult = it.readOssSoConfiguration()

                                // The event log is pushed before clearEvents is called. If pushing
                                // throws, the events stay on the medium and the identity is marked
                                // Failed.
                                PushEventLogs(
                                    command.sdkService,
                                    identity.identityId,
                                    dialogResult
                                ).run()

                                I18nHolder.checkReturnCode(
                                    it.clearEvents()
                                )

                                // Offline access is synchronized using the credential ID read from
                                // the medium, not one stored in the SDK.
                                val offlineResult =
                                    SynchronizeOfflineNfcAccess(
                                        command.sdkService
                                    ).run(
                                        identity.identityId,
                                        dialogResult.info.credentialId.id
                                    )

                                // A non-null configuration is encoded, written to the medium and
                                // then counts as Succeeded. A null configuration means NotNeeded
                                // and nothing is written.
                                offlineResult.takeIf { result ->
                                    result.configuration != null
                                }
                                    ?.let { offlineAccessResult ->
                                        I18nHolder.checkReturnCode(
                                            I18nHolder.toReturnCode(
                                                it.blueOssSoUpdateConfigurationExt(
                                                    I18nHolder.toDirectBuffer(
                                                        I18nHolder.encode(
                                                            offlineAccessResult.configuration!!
                                                        )
                                                    ),
                                                    false
                                                )
                                            )
                                        )

                                        resultBuilder
                                            .setStatus(
                                                BlueRefreshOssSoCredentialStatus.Succeeded
                                            )
                                    } ?: run {
                                    resultBuilder
                                        .setStatus(
                                            BlueRefreshOssSoCredentialStatus.NotNeeded
                                        )
                                }
                                // The configuration is read again after any write, so the result
                                // reflects what the medium now holds in both the Succeeded and the
                                // NotNeeded case.
                                resultBuilder
                                    .setConfiguration(
                                        it.readOssSoConfiguration()
                                    )
                            }.getOrElse {
                                resultBuilder
                                    .setStatus(
                                        BlueRefreshOssSoCredentialStatus.Failed
                                    )
                            }
                        }
                    }.getOrElse {
                        resultBuilder
                            .setStatus(
                                BlueRefreshOssSoCredentialStatus.Unsupported
                            )
                    }

                    return@executeOssSoNfc resultBuilder.build()
                },
                successMessage = message, showDialog = showDialog
            ) as BlueRefreshOssSoIdentity?
        }

        // Only Failed aborts the call. Unsupported and NotNeeded results are returned normally.
        if (result.any { it.status == BlueRefreshOssSoCredentialStatus.Failed }) {
            throw BlueError(
                BlueReturnCode.Error,
                "Failed to refresh credential in BlueRefreshOssSoCredentialsCommand"
            )
        }

        return BlueRefreshOssSoIdentities.getDefaultInstance().toBuilder()
            .addAllIdentities(result)
            .build()
    }
}
