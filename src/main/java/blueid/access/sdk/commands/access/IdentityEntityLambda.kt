package blueid.access.sdk.commands.access

import blueid.access.sdk.data.TaskResultFactory
import blueid.access.sdk.data.SealedMarker
import blueid.access.sdk.data.SerialTask
import blueid.access.sdk.entities.BlueAccessIdentityEntity

internal class IdentityEntityLambda(private val parent: FirmwareUpdater, private val identity: BlueAccessIdentityEntity) {
    /**
     * Both arguments are ignored; the identity's JWT is fetched and wrapped by
     * TaskResultFactory.result.
     */
    suspend operator fun invoke(serialTask: SerialTask, sealedMarker: SealedMarker): Any {
        return TaskResultFactory.result(parent.sdkService.authIdentityService.fetchValidJwt(identity))
    }
}
