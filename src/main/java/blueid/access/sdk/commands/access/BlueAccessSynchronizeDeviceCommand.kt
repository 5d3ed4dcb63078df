/*
 * Synchronizes a lock device with the backend. It fetches the device configuration and blacklist
 * from the API and sends updates and blacklist entries to the device through
 * BlueTerminal.runTerminal. It also waits for the device to come back after a restart, pushes
 * event and system logs in batches, and uploads the device's system status. Each network or device
 * helper catches any failure and rethrows a BlueError whose code names that step, keeping the
 * original error as its cause. run checks its arguments and then runs SynchronizeDeviceSteps on
 * the SDK dispatcher.
 */
package blueid.access.sdk.commands.access

import androidx.compose.runtime.internal.StabilityInferred
import blueid.access.sdk.BlueAccessCommand
import blueid.access.sdk.commands.terminal.BlueGetSystemStatusCommand
import blueid.access.sdk.core.BlueError
import blueid.access.sdk.core.DeployBlacklistAction
import blueid.access.sdk.core.StatusAction
import blueid.access.sdk.core.UpdateAction
import blueid.access.sdk.data.ApiResponseMapper
import blueid.access.sdk.network.dto.BlueCreateDeviceConfigurationRequest
import blueid.access.sdk.network.dto.BlueGetBlacklistEntriesRequest
import blueid.access.sdk.network.dto.BlueUpdateDeviceSystemStatusRequest
import blueid.access.sdk.pb.BlueCore
import blueid.access.sdk.pb.BlueSDK
import blueid.access.sdk.pb.BlueSystem
import blueid.access.sdk.services.SocketServices
import blueid.access.sdk.services.bluetooth.BlueDeviceManager
import blueid.access.sdk.utils.I18nHolder
import blueid.access.sdk.BlueTerminal
import blueid.access.sdk.SendOptionalMessageCommand
import java.io.ByteArrayInputStream
import java.io.InputStream
import kotlinx.coroutines.withContext
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import kotlin.math.max

@StabilityInferred(parameters = 1)
class BlueAccessSynchronizeDeviceCommand(
    sdkService: SocketServices
) : BlueAccessCommand(sdkService) {

    companion object {
        /**
         * Tag passed to the SDK logger when there are no system log entries to push.
         */
        const val logTag = "BlueAccessSynchronizeDeviceCommand"
    }

    /**
     * Asks the API to create a configuration for deviceId with useExtendedId set, then returns the
     * parsed config, or null when the response carries none. The decode error thrown inside is
     * caught by the outer catch, so callers see SdkGetSystemConfigFailed with the InvalidArguments
     * error as its cause.
     */
    internal suspend fun getBlueSystemConfig(
        deviceId: String,
        force: Boolean,
        appToken: String
    ): BlueSystem.BlueSystemConfig? {
        try {
            val createDeviceConfigurationRequest = BlueCreateDeviceConfigurationRequest(
                deviceId = deviceId,
                force = force,
                useExtendedId = true
            )

            val apiResponse = sdkService.apiService.createDeviceConfiguration(
                request = createDeviceConfigurationRequest,
                jwt = appToken
            )

            val result = ApiResponseMapper.successResultOtherWiseThrow(apiResponse)

            if (result.systemConfiguration != null) {
                val bytes = I18nHolder.decodeBase64(result.systemConfiguration)
                return try {
                    // The bytes are read as a single length-delimited protobuf message by calling
                    // the generated static parseDelimitedFrom through reflection with a null
                    // receiver.
                    BlueSystem.BlueSystemConfig::class.java
                        .getDeclaredMethod("parseDelimitedFrom", InputStream::class.java)
                        .invoke(null, ByteArrayInputStream(bytes)) as BlueSystem.BlueSystemConfig
                } catch (e: Throwable) {
                    throw BlueError(
                        code = BlueCore.BlueReturnCode.InvalidArguments,
                        internalMessage = "Error decoding message"
                    )
                }
            }
        } catch (e: Throwable) {
            throw BlueError(
                code = BlueCore.BlueReturnCode.SdkGetSystemConfigFailed,
                cause = e
            )
        }
        // Reached only when the response had no systemConfiguration, so null here means "no
        // config" rather than a failure.
        return null
    }

    internal suspend fun updateDevice(
        identityId: String,
        deviceId: String,
        config: BlueSystem.BlueSystemConfig?
    ): BlueSystem.BlueSystemStatus {
        try {
            // The device clock is always sent, as whole seconds converted to Int; for example
            // 1_700_000_123_456 ms becomes 1_700_000_123.
            val builder = BlueSystem.BlueSystemUpdate.newBuilder()
                .setTimeUnix(
                    BlueSystem.BlueSystemTimeUnix.newBuilder()
                        .setEpoch((System.currentTimeMillis() / 1000).toInt()) // seconds since epoch
                )

            // With a null config the update carries only the time.
            if (config != null) {
                builder.setConfig(config)
            }

            val update = UpdateAction.instance
            // Connects to deviceId with the update action's timeout and returns the system status
            // produced by the lambda.
            return BlueTerminal.runTerminal(
                deviceId,
                update.timeout,
                SendSystemUpdateLambda(
                    identityId,
                    update.name,
                    builder.build()
                )::invoke
            )
        } catch (e: Throwable) {
            throw BlueError(
                code = BlueCore.BlueReturnCode.SdkUpdateDeviceFailed,
                cause = e
            )
        }
    }

    /**
     * Always waits for the device to become reachable again. The extra status check runs only when
     * isMaintenance is exactly true; false or null return right after availability.
     */
    internal suspend fun waitUntilDeviceHasBeenRestarted(
        identityId: String,
        deviceId: String,
        isMaintenance: Boolean?
    ) {
        try {
            // wait until the device is available again
            BlueDeviceManager.waitForDeviceAvailability(deviceId)

            if (isMaintenance != true) {
                return
            }

            // a device whose time was never set is still in factory state
            val status = StatusAction.instance
            val systemStatus = BlueTerminal.runTerminal(
                deviceId,
                status.timeout,
                SendStatusCommandLambda(
                    identityId,
                    status.name
                )::invoke
            )

            // The InvalidState error is caught by the catch below and surfaces as
            // SdkWaitDeviceToRestartFailed with this error as its cause.
            if (!systemStatus.settings.timeWasSet) {
                throw BlueError(
                    code = BlueCore.BlueReturnCode.InvalidState,
                    internalMessage = "Lock is in factory state"
                )
            }

        } catch (e: Throwable) {
            throw BlueError(
                code = BlueCore.BlueReturnCode.SdkWaitDeviceToRestartFailed,
                cause = e
            )
        }
    }
    internal suspend fun pushEventLogs(
        identityId: String,
        status: BlueSystem.BlueSystemStatus,
        jwt: String,
        deviceId: String
    ) {
        try {
            // The device's own sequence id and entry count seed the batching, which pushes event
            // log entries in batches of 100.
            val startSequenceId = status.settings.eventLogSequenceId
            val entriesCount = status.settings.eventLogEntriesCount

            pushInBatches(
                startSequenceId = startSequenceId,
                entriesCount = entriesCount,
                entriesPerBatch = 100,
            ) { latestPushedSequenceId: Int ->
                SynchronizeEventLogsLambda(identityId, deviceId, this, jwt)(latestPushedSequenceId)
            }

        } catch (e: Throwable) {
            throw BlueError(
                code = BlueCore.BlueReturnCode.SdkEventLogsPushFailed,
                cause = e
            )
        }
    }

    internal suspend fun pushSystemLogs(
        identityId: String,
        status: BlueSystem.BlueSystemStatus,
        jwt: String,
        deviceId: String,
    ) {
        // A count of zero or less returns before the try, so no request is made and no error is
        // raised.
        if (status.settings.systemLogEntriesCount <= 0) {
            sdkService.logger.debug(tag = logTag, message = "No system log entries to be deployed")
            //No system log entries to be deployed
            return
        }

        try {
            val startSequenceId = status.settings.systemLogSequenceId
            val entriesCount = status.settings.systemLogEntriesCount

            pushInBatches(
                startSequenceId = startSequenceId,
                entriesCount = entriesCount,
                entriesPerBatch = 50,
            ) { latestPushedSystemLogSequenceId: Int ->
                SyncSystemLogsAction(identityId, deviceId, this, jwt)(latestPushedSystemLogSequenceId)
            }

        } catch (e: Throwable) {
            throw BlueError(
                code = BlueCore.BlueReturnCode.SdkSystemLogEntriesPushFailed,
                cause = e
            )
        }
    }

    internal suspend fun getBlacklistEntries(
        deviceId: String,
        jwt: String
    ): BlueSystem.BlueBlacklistEntries {
        try {
            // Asks for at most 50 blacklist entries per request.
            val entriesRequest = BlueGetBlacklistEntriesRequest(deviceId = deviceId, limit = 50)
            val response = sdkService.apiService.getBlacklistEntries(entriesRequest, jwt)
            val blacklistResponse = ApiResponseMapper.successResultOtherWiseThrow(response)

            // Decoded and parsed the same way as the system config, as one length-delimited
            // message.
            val mBytes = I18nHolder.decodeBase64(blacklistResponse.blacklistEntries)
            return try {
                BlueSystem.BlueBlacklistEntries::class.java
                    .getDeclaredMethod("parseDelimitedFrom", InputStream::class.java)
                    .invoke(null, ByteArrayInputStream(mBytes)) as BlueSystem.BlueBlacklistEntries
            } catch (e: Throwable) {
                throw BlueError(
                    code = BlueCore.BlueReturnCode.InvalidArguments,
                    internalMessage = "Error decoding message"
                )
            }
        }
        catch (e: Throwable) {
            throw BlueError(
                code = BlueCore.BlueReturnCode.SdkGetBlacklistEntriesFailed,
                cause = e
            )
        }
    }

    /**
     * entries may be null and is passed unchanged to SendOptionalMessageCommand. The
     * DeployBlacklistAction object supplies both the action name and the timeout.
     */
    internal suspend fun deployBlacklistEntries(
        identityId: String,
        deviceId: String,
        entries: BlueSystem.BlueBlacklistEntries?
    ) {
        try {
            val instance = DeployBlacklistAction
            BlueTerminal.runTerminal(
                deviceId,
                instance.timeout,
                SendOptionalMessageCommand(identityId, instance.name, entries)
            )
        }  catch (e: Throwable) {
            throw BlueError(
                code = BlueCore.BlueReturnCode.SdkBlacklistEntriesDeployFailed,
                cause = e
            )
        }
    }

    internal suspend fun getSystemStatus(
        identityId: String,
        deviceId: String
    ): BlueSDK.BlueSystemStatusExt {
        try {
            // Delegates to the terminal status command built on the same service and only wraps
            // its errors.
            val action = BlueGetSystemStatusCommand(sdkService)
            return action.run(
                identityId,
                deviceId
            )
        } catch (e: Throwable) {
            throw BlueError(
                code = BlueCore.BlueReturnCode.SdkGetSystemStatusFailed,
                cause = e
            )
        }
    }

    @OptIn(ExperimentalEncodingApi::class)
    internal suspend fun pushDeviceSystemStatus(status: BlueSystem.BlueSystemStatus, jwt: String){
        try {
            // The status is serialized with I18nHolder.encode and then turned into text by
            // Kotlin's standard Base64 encoder. The response is checked for success and otherwise
            // discarded.
            val bytes = I18nHolder.encode(status)
            val request = BlueUpdateDeviceSystemStatusRequest(Base64.encode(bytes))

            val response = sdkService.apiService.updateDeviceSystemStatus(request, jwt)
            ApiResponseMapper.successResultOtherWiseThrow(response)
        } catch (e: Throwable) {
            throw BlueError(
                code = BlueCore.BlueReturnCode.SdkDeviceSystemStatusPushFailed,
                cause = e
            )
        }
    }

    override suspend fun run(
        arg0: Any?,
        arg1: Any?,
        arg2: Any?
    ): BlueSDK.BlueSystemStatusExt {
        // The three-argument form treats a null arg2 as true, so logs are pushed, and always
        // passes false as arg3.
        return run(arg0, arg1, arg2 ?: true, false)
    }
    override suspend fun run(
        arg0: Any?,
        arg1: Any?,
        arg2: Any?,
        arg3: Any?
    ): BlueSDK.BlueSystemStatusExt {
        //Get the args
        if (arg0 == null) throw BlueError(
            BlueCore.BlueReturnCode.InvalidArguments,
            "Argument is null for type ${String::class.java.simpleName}",
        )
        // arg0 and arg1 must both be non-null Strings. Otherwise InvalidArguments is thrown before
        // any network or device work starts.
        if (arg0 !is String) throw BlueError(
            BlueCore.BlueReturnCode.InvalidArguments,
            "Else Invalid argument type: ${arg0.javaClass.simpleName}",
        )
        val identityId = arg0

        if (arg1 == null) throw BlueError(
            BlueCore.BlueReturnCode.InvalidArguments,
            "Argument is null for type ${String::class.java.simpleName}",
        )
        if (arg1 !is String) throw BlueError(
            BlueCore.BlueReturnCode.InvalidArguments,
            "Else Invalid argument type: ${arg1.javaClass.simpleName}",
        )
        val deviceId = arg1

        // Any arg2 that is not a Boolean, including null, means true. A non-Boolean arg3 leaves
        // wasUsed null.
        val pushDeviceLogs = (arg2 as? Boolean) ?: true

        val wasUsed = arg3 as? Boolean

        /**
         * -------------------
         * Synchronize Device
         * -------------------
         */

        return withContext(sdkService.dispatcher) {
            // The whole synchronization runs on sdkService.dispatcher. This command instance is
            // passed along with the ids and flags, and the result is returned unchanged.
            SynchronizeDeviceSteps(
                accessSynchronizeDeviceCommand = this@BlueAccessSynchronizeDeviceCommand,
                deviceId,
                identityId,
                pushDeviceLogs,
                wasUsed
            )
        }

    }

    /**
     * Calls the lambda with a sequence id and advances by the count it returns, stopping once at
     * least entriesPerBatch entries are pushed or the id reaches entriesCount. For example, start
     * 250, count 300 and batch 100 begin at 150; a return of 100 moves the id to 250 and ends the
     * loop, giving 100. A start of 30 with batch 50 begins at 1 because of the max.
     */
    suspend fun pushInBatches(
        startSequenceId: Int,
        entriesCount: Int,
        entriesPerBatch: Int,
        pushInBatchesActionLambda: suspend (Int) -> Int
    ): Int {
        var currentSequenceId = max(1, startSequenceId - entriesPerBatch)
        var runsDone = 0

        // The id is compared with the entry count, so once the id reaches entriesCount, for
        // example from a start id already at or above it, the lambda is not called at all and 0 is
        // returned.
        while (runsDone < entriesPerBatch && currentSequenceId < entriesCount) {
            val currentPushed = pushInBatchesActionLambda(currentSequenceId)
            currentSequenceId += currentPushed
            runsDone += currentPushed
        }

        return runsDone
    }
}
