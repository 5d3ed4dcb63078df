/*
 * Produces an extended terminal system status: the command reads an identity id and a device id,
 * switches to the SDK dispatcher and hands off to SystemStatusUpdateLambda.
 * tryUpdateWithOnlineInformation wraps a status in a BlueSystemStatusExt builder, resolves the
 * stored identity and a JWT, then fills in firmware flags and then hardware info from the API, all
 * writing into the same builder. Each stage logs a failure and rethrows it, so one failed request
 * stops the remaining ones.
 */
package blueid.access.sdk.commands.terminal

import blueid.access.sdk.BlueAccessCommand
import blueid.access.sdk.commands.access.BlueAccessGetIdentityCommand
import blueid.access.sdk.commands.access.parseArgument
import blueid.access.sdk.data.successResultOtherWiseThrow
import blueid.access.sdk.network.dto.BlueCheckDeviceConfigurationRequest
import blueid.access.sdk.network.dto.BlueGetDeviceRequest
import blueid.access.sdk.network.dto.BlueGetDeviceResult
import blueid.access.sdk.network.dto.BlueLatestFirmwareRequest
import blueid.access.sdk.network.dto.BlueLatestFirmwareResult
import blueid.access.sdk.pb.BlueCore
import blueid.access.sdk.pb.BlueSDK
import blueid.access.sdk.pb.BlueSystem
import blueid.access.sdk.services.SocketServices
import kotlinx.coroutines.withContext

class BlueGetSystemStatusCommand(
    sdkService: SocketServices
) : BlueAccessCommand(sdkService) {

    /**
     * p1 is read as the identity id and p2 as the device id, and p3 is ignored; the lambda
     * receives this command instance and the current coroutine scope.
     */
    override suspend fun run(p1: Any?, p2: Any?, p3: Any?): BlueSDK.BlueSystemStatusExt {
        val identityId = parseArgument<String>(p1)
        val deviceId = parseArgument<String>(p2)

        return withContext(sdkService.dispatcher) {
            SystemStatusUpdateLambda(identityId, deviceId, this@BlueGetSystemStatusCommand)(this)
        }
    }

    /**
     * Extends the given status with firmware and hardware information fetched online.
     * Returns the status without online information if no stored identity is found.
     */
    internal suspend fun tryUpdateWithOnlineInformation(
        identityId: String,
        deviceId: String,
        status: BlueSystem.BlueSystemStatus,
    ): BlueSDK.BlueSystemStatusExt {
        val builder = BlueSDK.BlueSystemStatusExt.newBuilder().setStatus(status)

        try {
            // The identity is resolved through the identity command first, and its identityId, not
            // the raw argument, is used for the database query.
            val identity: BlueSDK.BlueIdentity = BlueAccessGetIdentityCommand(sdkService).run(identityId)

            val entity = sdkService.database.identityDao().findByIdentityId(identity.identityId)
                ?: return builder.build()

            // This one JWT is passed to every API call made below.
            val jwt: String = sdkService.authIdentityService.fetchValidJwt(entity)

            // Firmware flags are set before hardware info; if the firmware step throws, the device
            // and configuration requests are never made.
            updateFirmwareFlags(deviceId, builder, jwt)
            updateHardwareInfo(deviceId, builder, jwt)

            return builder.build()
        } catch (ex: Throwable) {
            sdkService.logger.error(LOG_TAG, "Online information could not be updated", ex)
            throw ex
        }
    }

    suspend fun updateFirmwareFlags(
        deviceId: String,
        builder: BlueSDK.BlueSystemStatusExt.Builder,
        jwt: String,
    ) {
        // Failures of the request itself are logged and rethrown apart from failures while
        // evaluating the response below.
        val apiResponse = try {
            sdkService.apiService.getLatestFirmware(
                BlueLatestFirmwareRequest(deviceId),
                jwt,
            )
        } catch (ex: Throwable) {
            sdkService.logger.error(LOG_TAG, "Firmware flags could not be updated", ex)
            throw ex
        }

        try {
            val result: BlueLatestFirmwareResult = apiResponse.successResultOtherWiseThrow()

            // This flag is set only when the server sends both a test section and a testVersion,
            // and it is true if either the terminal's test build or its application version is
            // behind; for example, applicationVersionTest 3 against testVersion 4 gives true even
            // when the application versions match.
            result.test?.let { test ->
                test.testVersion?.let { testVersion ->
                    val di = (builder.status.applicationVersionTest < testVersion.toInt() ||
                            builder.status.applicationVersion < test.version)

                    builder.setNewTestFirmwareVersionAvailable(di)
                }
            }

            // Without a production section the flag keeps the builder's existing value;
            // applicationVersion 10 against version 12 sets it true, and 12 against 12 sets it
            // false.
            result.production?.let {
                val pi = builder.status.applicationVersion < it.version

                builder.setNewFirmwareVersionAvailable(pi)
            }
        } catch (ex: Throwable) {
            sdkService.logger.error(LOG_TAG, "Firmware flags could not be updated", ex)
            throw ex
        }
    }

    suspend fun updateHardwareInfo(
        deviceId: String,
        builder: BlueSDK.BlueSystemStatusExt.Builder,
        jwt: String,
    ) {
        try {
            val result: BlueGetDeviceResult = sdkService.apiService.getDevice(
                BlueGetDeviceRequest(deviceId),
                jwt
            ).successResultOtherWiseThrow()

            // The server's type number is used when it names a known hardware type; otherwise
            // the terminal's own hardware type is kept.
            val type: BlueCore.BlueHardwareType =
                if (BlueCore.BlueHardwareType.getDescriptor()
                        .findValueByNumber(result.hardware.type) != null
                ) BlueCore.BlueHardwareType.forNumber(result.hardware.type)
                else builder.status.hardwareType

            // This request is sent only after the device lookup succeeds, with the same device id
            // and JWT.
            val configurationCheckResult = sdkService
                .apiService
                .checkDeviceConfiguration(
                    BlueCheckDeviceConfigurationRequest(deviceId),
                    jwt,
                ).successResultOtherWiseThrow<Boolean>()


            // A new configuration is reported when the server check returns true or the config ids
            // differ; check false with equal ids gives false, and check false with a different
            // configId gives true.
            val noUpdateRequired = !configurationCheckResult && builder.status.configId == result.configId
            builder.setNewConfigurationAvailable(!noUpdateRequired)
                .setHardwareInfo(
                    BlueSDK.BlueHardwareInfo.newBuilder()
                        .setName(result.hardware.name)
                        .setVendor(result.hardware.vendor)
                        .setVendorName(result.hardware.vendorName)
                        .setVersion(result.hardware.version)
                        .setType(type)
                )
        } catch (ex: Throwable) {
            // Unlike the other stages, this logs a warning with only the exception message before
            // rethrowing.
            sdkService.logger.warn(LOG_TAG, "Hardware information could not be updated ${ex.message}")
            throw ex
        }
    }

    companion object {
        const val LOG_TAG = "BlueGetSystemStatusCommand"
    }
}
