/*
 * A device-sync serial-task step that looks up the given identity through IdentityLookupAction and
 * wraps the lookup result with TaskResultFactory. The lookup runs on Dispatchers.IO so its
 * blocking work stays off the runner's dispatcher.
 */
package blueid.access.sdk.commands.access

import blueid.access.sdk.data.TaskResultFactory
import blueid.access.sdk.data.SealedMarker
import blueid.access.sdk.data.SerialTask
import blueid.access.sdk.services.IdentityLookupAction
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Device-sync step that issues the JWT of the identity whose id it is given, on the IO
 * dispatcher.
 */
internal class GetAuthenticationTokenStep(
    private val command: BlueAccessSynchronizeDeviceCommand,
    private val identityId: String,
) : suspend (SerialTask, SealedMarker) -> Any? {
    /**
     * Both parameters are ignored. The result depends only on identityId and the command's
     * authIdentityService, and any exception from the lookup propagates to the runner.
     */
    override suspend fun invoke(
        @Suppress("UNUSED_PARAMETER") step: SerialTask,
        @Suppress("UNUSED_PARAMETER") root: SealedMarker,
    ): Any? {
        val rs = TaskResultFactory
        val action = IdentityLookupAction(command.sdkService.authIdentityService, identityId)
        return rs.result(
            withContext(Dispatchers.IO) {
                action.lookup()
            }
        )
    }
}
