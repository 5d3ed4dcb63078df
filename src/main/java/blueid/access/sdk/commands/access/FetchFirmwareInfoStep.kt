package blueid.access.sdk.commands.access

import blueid.access.sdk.data.ErrorStates
import blueid.access.sdk.data.SealedMarker
import blueid.access.sdk.data.SerialTask
import blueid.access.sdk.services.IdentityLookupAction
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Task step that fetches the firmware info for the given value on the IO dispatcher.
 */
internal class FetchFirmwareInfoStep(
    private val command: BlueAccessSynchronizeDeviceCommand,
    private val firmwareUrl: String,
) : suspend (SerialTask<FirmwareOperation>, SealedMarker) -> ErrorStates.Result<MetaData> {
    /**
     * Both parameters are ignored. The step depends only on the constructor values.
     */
    override suspend fun invoke(
        @Suppress("UNUSED_PARAMETER") step: SerialTask<FirmwareOperation>,
        @Suppress("UNUSED_PARAMETER") root: SealedMarker,
    ): ErrorStates.Result<MetaData> {
        val rs = ErrorStates.instance
        val action = IdentityLookupAction(command.sdkService.authIdentityService, firmwareUrl)
        return rs.result(
            withContext(Dispatchers.IO) {
                action()
            }
        )
    }
}
