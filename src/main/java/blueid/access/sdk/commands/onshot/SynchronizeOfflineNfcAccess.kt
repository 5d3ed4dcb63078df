/*
 * Synchronizes offline NFC access for one stored identity. It loads the identity from the local
 * database, gets a valid JWT for it, makes sure the NFC service is initialized and reads the
 * current tag id, then sends a single synchronization request to the API. The base64 payloads in
 * the reply are decoded into protobuf messages and packed into a BlueSynchronizeOfflineResult. run
 * casts its untyped arguments and hands them to synchronize. All state lives in the injected
 * SocketServices.
 */
package blueid.access.sdk.commands.onshot

import blueid.access.sdk.BlueAsyncCommand
import blueid.access.sdk.core.BlueError
import blueid.access.sdk.data.successResultOtherWiseThrow
import blueid.access.sdk.network.dto.BlueOfflineAccessSharedConfiguration
import blueid.access.sdk.network.dto.BlueOfflineAccessSynchronizationRequestWithCredentialId
import blueid.access.sdk.network.dto.BlueOfflineAccessSynchronizationRequestWithIdentity
import blueid.access.sdk.network.dto.BlueSynchronizeOfflineResult
import blueid.access.sdk.pb.BlueCore.BlueOssSidSettings
import blueid.access.sdk.pb.BlueCore.BlueOssSoConfiguration
import blueid.access.sdk.pb.BlueCore.BlueOssSoFileBlacklist
import blueid.access.sdk.pb.BlueCore.BlueOssSoProvisioningConfiguration
import blueid.access.sdk.pb.BlueCore.BlueOssSoSettings
import blueid.access.sdk.pb.BlueCore.BlueReturnCode
import blueid.access.sdk.services.SocketServices
import blueid.access.sdk.utils.blueCastArg
import blueid.access.sdk.utils.blueDecodeMessageForBase64Data

internal class SynchronizeOfflineNfcAccess(private val sdkService: SocketServices) :
    BlueAsyncCommand {

    /**
     * Fails with NotFound before any network call if the identity row is absent; a refreshing
     * reply without a usable configuration or blacklist throws InvalidState.
     */
    suspend fun synchronize(
        identityId: String,
        credentialId: String,
        ignoreCheckCache: Boolean
    ): BlueSynchronizeOfflineResult {
        val dbIdentity = sdkService.appDatabase.identityDao()
            .findById(identityId)
            ?: throw BlueError(BlueReturnCode.NotFound, "Identity not found for offline synchronization")

        // The token comes from the stored identity row, not from the credentialId argument.
        val jwt = sdkService.authIdentityService.fetchValidJwt(dbIdentity)

        // Initialization may still leave the service uninitialized, and the next block copes with
        // that case.
        if(!sdkService.nfcService.initialized){
            sdkService.nfcService.initialize()
        }

        // Without an initialized service or a current tag, an empty serial is sent and the request
        // still goes out.
        val nfcId = with(sdkService.nfcService){
            if(initialized)
                return@with tagStateFlow.value?.id ?: ""
            return@with ""
        }

        // A 10-character value is sent as a credential id, anything else as an identity
        val result = when (credentialId.length == 10) {
            true -> {
                // For example, a 10-character string takes this branch, while a 9- or 11-character
                // string takes the identity request below.
                sdkService.apiService.synchronizeOfflineAccess(
                    request = BlueOfflineAccessSynchronizationRequestWithCredentialId(
                        credentialId = credentialId,
                        ignoreCheckCache = ignoreCheckCache,
                        offlineAccessEnabled = true,
                        nfcSerialNumber = nfcId
                    ),
                    jwt = jwt
                ).successResultOtherWiseThrow()
            }

            // The identity field receives the credentialId argument; identityId only selects the
            // stored identity and its JWT.
            false -> {
                sdkService.apiService.synchronizeOfflineAccess(
                    request = BlueOfflineAccessSynchronizationRequestWithIdentity(
                        identity = credentialId,
                        ignoreCheckCache = ignoreCheckCache,
                        offlineAccessEnabled = true,
                        nfcSerialNumber = nfcId
                    ),
                    jwt = jwt
                ).successResultOtherWiseThrow()
            }
        }

        // Decoding errors in the three required fields are not caught here, so one bad entry ends
        // the whole call; only a bad optional provisioning configuration becomes null.
        val sharedConfigurations = result.sharedConfigurations.map {
            val configuration = blueDecodeMessageForBase64Data<BlueOssSoConfiguration>(it.configuration)
            val soSettings = blueDecodeMessageForBase64Data<BlueOssSoSettings>(it.ossSoSettings)
            val sidSettings = blueDecodeMessageForBase64Data<BlueOssSidSettings>(it.ossSidSettings)
            val provisioningConfiguration =
                it.provisioningConfiguration?.let { configurationProvision ->
                    try {
                        blueDecodeMessageForBase64Data<BlueOssSoProvisioningConfiguration>(configurationProvision)
                    } catch (e: Exception) {
                        null
                    }
                }

            BlueOfflineAccessSharedConfiguration(
                configuration = configuration,
                ossSoSettings = soSettings,
                ossSidSettings = sidSettings,
                provisioningConfiguration = provisioningConfiguration
            )
        }.toList()

        // When noRefresh is true, no configuration is returned. Otherwise a decodable full
        // configuration is used as is, and the blacklist is tried only when that configuration is
        // missing or fails to decode. For example, a null configuration with a decodable
        // blacklistFile yields a default configuration holding just that blacklist. If neither
        // decodes, the call throws.
        val soConfiguration = if (result.noRefresh == true) {
            null
        } else {
            result.configuration?.let {
                try {
                    blueDecodeMessageForBase64Data<BlueOssSoConfiguration>(it)
                } catch (e: Exception) {
                    null
                }
            } ?: result.blacklistFile?.let {
                try {
                    blueDecodeMessageForBase64Data<BlueOssSoFileBlacklist>(it)
                } catch (e: Exception) {
                    null
                }
            }?.let {
                // Without a full configuration, fall back to one that only carries the blacklist
                BlueOssSoConfiguration.getDefaultInstance().toBuilder()
                    .setBlacklist(it).build()
            } ?: throw BlueError(
                BlueReturnCode.InvalidState,
                "OssSoConfiguration not found for offline synchronization"
            )
        }

        // An undecodable top-level provisioning configuration becomes null instead of failing the
        // synchronization.
        val provisioningConfiguration =
            if (result.provisioningConfiguration == null)
                null
            else
                try {
                    blueDecodeMessageForBase64Data<BlueOssSoProvisioningConfiguration>(result.provisioningConfiguration)
                } catch (e: Exception) {
                    null
                }

        // Must match the 10-character rule above: an identity-based request makes a new credential.
        // A missing acknowledgeable flag counts as false.
        return BlueSynchronizeOfflineResult(
            credentialId = result.credentialId,
            configuration = soConfiguration,
            provisioningConfiguration = provisioningConfiguration,
            sharedConfigurations = sharedConfigurations,
            acknowledgeable = result.acknowledgeable ?: false,
            isNewCredential = credentialId.length != 10
        )
    }

    /**
     * Entry point for untyped callers. The two ids go through blueCastArg, and synchronize then
     * does all the work.
     */
    override suspend fun run(
        identityIdArg: Any?,
        credentialIdArg: Any?,
        ignoreCheckCacheArg: Any?
    ): BlueSynchronizeOfflineResult {
        val identityId = blueCastArg<String>(identityIdArg)
        val credentialId = blueCastArg<String>(credentialIdArg)
        // Anything other than a Boolean is treated as absent
        val ignoreCheckCache = (ignoreCheckCacheArg as? Boolean) ?: false

        return synchronize(
            identityId = identityId,
            credentialId = credentialId,
            ignoreCheckCache = ignoreCheckCache
        )
    }
}
