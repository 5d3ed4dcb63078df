/*
 * Provisions or re-checks a credential on an OSS medium inside an NFC session, then writes the
 * given configuration to it. An unprovisioned medium with a configuration gets provisioning data
 * built from the configuration's credential id, the site id and the provisioning settings.
 * Otherwise the stored credential is read and compared with the expected id, and its event logs
 * are pushed and then cleared. The medium id is reported through resultRef and the configuration
 * is returned.
 */
package blueid.access.sdk.commands.onshot

import blueid.access.sdk.commands.onshot.OssSoNfcCommands.createProvisioningData
import blueid.access.sdk.core.BlueError
import blueid.access.sdk.core.sp.BlueOss
import blueid.access.sdk.pb.BlueCore
import blueid.access.sdk.utils.DateConverter
import blueid.access.sdk.utils.check
import blueid.access.sdk.utils.toReturnCode
import blueid.access.sdk.utils.readOssSoConfiguration
import blueid.access.sdk.utils.toExtArgument
import kotlin.jvm.internal.Ref

internal class ProvisionOssSoCredentialLambda(
    private val configuration: BlueCore.BlueOssSoConfiguration?,
    private val provisioningConfiguration: BlueCore.BlueOssSoProvisioningConfiguration?,
    private val siteId: Int,
    private val credentialId: String,
    private val force: Boolean,
    private val command: BlueWriteOssSoCredentialCommand,
    private val identityId: String,
    private val resultRef: Ref.ObjectRef<Any?>
) : suspend (BlueOss) -> BlueCore.BlueOssSoConfiguration? {
    override suspend fun invoke(oss: BlueOss): BlueCore.BlueOssSoConfiguration? {
        // Provisioning
        if (!oss.isProvisioned && configuration != null) {
            // Only checked for validity; the date itself is not passed on
            val validity = DateConverter.toDate(configuration.data.validity)
                ?: run {
                    // A validity that does not convert to a date is tolerated only when the
                    // configuration carries no data; with data present it fails with
                    // InvalidValidity.
                    if (!configuration!!.hasData()) null
                    else throw BlueError(
                        blueid.access.sdk.pb.BlueCore.BlueReturnCode.InvalidValidity,
                        "Validity: ${configuration!!.data.validity}"
                    )
                }

            // This local shadows the constructor's credentialId, so provisioning uses the id taken
            // from the configuration.
            val credentialId = configuration.info.credentialId.id
                ?: throw BlueError(
                    blueid.access.sdk.pb.BlueCore.BlueReturnCode.InvalidState,
                    "Credential ID is null"
                )

            val isInterventionMedia =
                configuration.info?.credentialType?.oss?.credential == blueid.access.sdk.pb.BlueCore.BlueOssSoCredentialTypeOssCredential.InterventionMedia

            val options = if (provisioningConfiguration != null) {
                createProvisioningData(isInterventionMedia, credentialId, siteId, provisioningConfiguration)
            } else {
                createProvisioningData(isInterventionMedia, credentialId, siteId, null)
            }

            oss.blueOssSoProvisionExt(options.toExtArgument().getOrThrow())
                .toReturnCode()
                .check()

        } else {
            // Credential exists, check if it's the same credential
            val dialog = oss.readOssSoConfiguration()

            // Here the constructor's credentialId is compared; a different stored id fails with
            // AlreadyExists unless force is set.
            if (dialog.info.credentialId.id != credentialId && !force) {
                throw BlueError(
                    blueid.access.sdk.pb.BlueCore.BlueReturnCode.AlreadyExists,
                    "Credential already exists"
                )
            }

            // Logs are pushed before clearing, so the clear only runs after the push returns
            // without throwing.
            PushEventLogs(command.sdkService, identityId, dialog).run()

            // Clear events after pushing
            oss.clearEvents()
                .check()
        }

        // The configuration is written in both branches when present; a null configuration skips
        // the write.
        configuration?.let { credentialConfiguration ->
            oss.blueOssSoUpdateConfigurationExt(
                credentialConfiguration.toExtArgument().getOrThrow(),
                false
            )
                .toReturnCode()
                .check()
        }

        resultRef.element = oss.id
        return configuration
    }
}
