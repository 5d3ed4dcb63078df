/*
 * Checks the database for an identity of credential type Maintenance that matches identityId and
 * deviceId. If none exists, it throws SdkCredentialNotFound. Otherwise it runs
 * IdentityLookupAction for identityId on the IO dispatcher and wraps what it returns as the task
 * result.
 */
package blueid.access.sdk.commands.terminal

import blueid.access.sdk.core.BlueError
import blueid.access.sdk.data.TaskResultFactory
import blueid.access.sdk.data.SealedMarker
import blueid.access.sdk.data.SerialTask
import blueid.access.sdk.pb.BlueCore
import blueid.access.sdk.services.IdentityLookupAction
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class LoadMaintenanceIdentity(
    private val command: BlueUpdateAccessDeviceAVRCommand,
    private val identityId: String,
    private val deviceId: String
) {

    suspend operator fun invoke(
        viewModel: SerialTask,
        marker: SealedMarker
    ): Any {
        // The query arguments come in the order identityId, credential type, deviceId; only
        // whether a row exists is used here.
        val identity = command.sdkService.appDatabase.identityRepository()
            .findByDeviceAndIdentityId(identityId, BlueCore.BlueCredentialType.Maintenance, deviceId)

        if (identity == null) {
            throw BlueError(
                BlueCore.BlueReturnCode.SdkCredentialNotFound,
                "Identity with ID $identityId and role Maintenance not found for device $deviceId"
            )
        }

        // The lookup runs on Dispatchers.IO, and its return value is what TaskResultFactory wraps.
        return TaskResultFactory.result(
            withContext(Dispatchers.IO) {
                IdentityLookupAction(
                    command.sdkService.authIdentityService,
                    identityId
                ).lookup()
            }
        )
    }
}
