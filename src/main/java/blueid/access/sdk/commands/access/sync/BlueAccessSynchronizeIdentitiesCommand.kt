/*
 * Synchronizes every stored identity one at a time and collects one result per identity into a
 * BlueSynchronizeIdentities message. synchronizeAll fires TokenSyncStarted, fetches identities
 * through BlueAccessGetIdentitiesCommand, runs synchronizeIdentity for each one and fires
 * TokenSyncFinished; run ignores its arguments and delegates to it. An exception while syncing one
 * identity is recorded in that identity's entry and does not stop the others. A throwable outside
 * that handling, such as one raised while fetching the list, fires TokenSyncFailed and yields
 * null.
 */
package blueid.access.sdk.commands.access.sync

import blueid.access.sdk.BlueAccessCommand
import blueid.access.sdk.commands.access.BlueAccessGetIdentitiesCommand
import blueid.access.sdk.core.BlueError
import blueid.access.sdk.data.BlueEventType
import blueid.access.sdk.pb.BlueCore
import blueid.access.sdk.pb.BlueSDK
import blueid.access.sdk.services.BlueEventListenerManager
import blueid.access.sdk.services.SocketServices
import javax.inject.Singleton

@Singleton
class BlueAccessSynchronizeIdentitiesCommand(
    sdkService: SocketServices
) : BlueAccessCommand(sdkService) {

    override suspend fun run(
        arg0: Any?,
        arg1: Any?,
        arg2: Any?
    ): BlueSDK.BlueSynchronizeIdentities? {
        return synchronizeAll()
    }

    suspend fun synchronizeAll(): BlueSDK.BlueSynchronizeIdentities? {

        BlueEventListenerManager.blueFireListeners(BlueEventType.TokenSyncStarted)

        try {
            val identities = BlueAccessGetIdentitiesCommand(sdkService).run().identitiesList

            // With no identities the sync ends at once, with its TokenSyncFinished event.
            if (identities.isEmpty()) {
                BlueEventListenerManager.blueFireListeners(BlueEventType.TokenSyncFinished)
                return BlueSDK.BlueSynchronizeIdentities.getDefaultInstance()
            }

            val builder = BlueSDK.BlueSynchronizeIdentities
                .newBuilder()
                .addAllIdentities(
                    identities.map { identity ->
                        synchronizeIdentity(identity)
                    }.toList()
                )

            BlueEventListenerManager.blueFireListeners(BlueEventType.TokenSyncFinished)
            return builder.build()
        } catch (e: Throwable) {
            BlueEventListenerManager.blueFireListeners(BlueEventType.TokenSyncFailed(e))
            return null
        }
    }

    /**
     * Always forces the sync and maps its outcome to a return code: Ok, the BlueError's own code,
     * or generic Error for other exceptions. A null message becomes an empty description.
     */
    suspend fun synchronizeIdentity(
        identity: BlueSDK.BlueIdentity
    ): BlueSDK.BlueSynchronizeIdentity {
        val builder = BlueSDK.BlueSynchronizeIdentity
            .newBuilder()
            .setIdentityId(identity.identityId)

        try {
            BlueAccessSynchronizeIdentityCommand(sdkService)
                .run(identity.identityId, true)

            builder.returnCode = BlueCore.BlueReturnCode.Ok

        } catch (e: BlueError) {
            builder.returnCode = e.returnCode
            builder.errorDescription = e.message.orEmpty()
        } catch (e: Exception) {
            builder.returnCode = BlueCore.BlueReturnCode.Error
            builder.errorDescription = e.message.orEmpty()
        }

        return builder.build()
    }
}
