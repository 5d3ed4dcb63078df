/*
 * Stores a provisioned identity on the device, with its private key encrypted through the SDK key
 * store, then synchronizes it and notifies listeners. The identity is rejected first if it has no
 * private key. An entity is then built from the identity message and inserted through the identity
 * repository. Synchronization and the AccessCredentialAdded event only run after the insert
 * returns without throwing.
 */
package blueid.access.sdk.commands.access

import blueid.access.sdk.commands.access.sync.BlueSynchronizeAccessIdentityCommand
import blueid.access.sdk.core.BlueError
import blueid.access.sdk.data.BlueEventType
import blueid.access.sdk.entities.BlueAccessIdentityEntity
import blueid.access.sdk.network.dto.IdentityStatus
import blueid.access.sdk.pb.BlueCore
import blueid.access.sdk.pb.BlueSDK
import blueid.access.sdk.services.BlueEventListenerManager
import kotlinx.coroutines.CoroutineScope

internal class AddIdentityLambda(private val identity: BlueSDK.BlueIdentity, private val command: BlueAccessAddIdentityCommand) {

    suspend operator fun invoke(scope: CoroutineScope) {
        // An empty private key aborts with SdkCredentialPrivateKeyNotFound before anything is
        // encrypted or written.
        val privateKey = identity.privateKey.takeUnless { it.isEmpty } ?: throw BlueError(BlueCore.BlueReturnCode.SdkCredentialPrivateKeyNotFound)
        // takeIf with hasValidFrom/hasValidTo stores null for an unset validity bound instead of
        // the message's default value.
        command.sdkService.appDatabase.identityRepository().insertAll(
            BlueAccessIdentityEntity(
                identityId = identity.identityId,
                encryptedPrivateKey = BlueAccessIdentityEntity.encryptPrivateKey(
                    command.sdkService.keyStore,
                    identity.identityId,
                    identity.privateKey.toByteArray()
                ),
                identityRole = identity.role,
                organisation = identity.organization,
                organisationName = identity.organizationName,
                description = identity.description,
                name = identity.name,
                receiverName = identity.receiverName,
                siteId = identity.siteId,
                siteName = identity.siteName,
                validFrom = identity.validFrom.takeIf { identity.hasValidFrom() },
                validTo = identity.validTo.takeIf { identity.hasValidTo() },
                status = IdentityStatus.fromStatus(identity.status)
            )
        ).also {
            // If synchronization throws, the listeners are not fired, although the inserted row
            // remains.
            BlueSynchronizeAccessIdentityCommand(command.sdkService).run(identity.identityId)
            BlueEventListenerManager.blueFireListeners(
                BlueEventType.AccessCredentialAdded
            )
        }
    }
}
