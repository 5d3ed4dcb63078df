/*
 * Task step that asks the public API for the latest firmware of one device. It authenticates with
 * the token stored by the GetAuthenticationToken step and stores the successful response as its
 * result.
 */
package blueid.access.sdk.commands.access

import blueid.access.sdk.data.BlueTaskContext
import blueid.access.sdk.data.BlueTaskResult
import blueid.access.sdk.data.BlueTaskResultStore
import blueid.access.sdk.data.DefaultBlueTaskResultStore
import blueid.access.sdk.data.successResultOtherWiseThrow
import blueid.access.sdk.network.dto.BlueLatestFirmwareRequest

internal class LatestFirmwareRequestLambda constructor(
    private val outer: FirmwareUpdater,
    private val deviceId: String,
) : suspend (BlueTaskContext, BlueTaskResultStore) -> Any? {

    override suspend fun invoke(context: BlueTaskContext, state: BlueTaskResultStore): Any? {

        // Requires GetAuthenticationToken to have run first and the store to be the default
        // implementation, or the casts fail.
        val token = (state as DefaultBlueTaskResultStore)
            .getResult(FirmwareOperation.GetAuthenticationToken) as String

        val publicAPIService = outer.sdkService.apiService

        // The latest firmware for the device is requested with that token.
        val resultCall = publicAPIService.getLatestFirmware(
            BlueLatestFirmwareRequest(deviceId),
            token,
        )

        // A failed call throws here instead of returning a result.
        val resultWrapper = resultCall.successResultOtherWiseThrow()

        return BlueTaskResult.result(resultWrapper)
    }
}
