package blueid.access.sdk.commands.access

import blueid.access.sdk.data.TaskResultFactory
import blueid.access.sdk.data.SerialTask
import blueid.access.sdk.data.SerialTaskRunner
import blueid.access.sdk.data.TaskStatus
import blueid.access.sdk.pb.BlueSDK
import blueid.access.sdk.pb.BlueSystem
import blueid.access.sdk.utils.I18nHolder

/**
 * Runs the steps of synchronizeAccessDevice in the order their data flows: token, status and its
 * push, configuration and its update (which also sets the time), the restart, the event and system
 * logs (only with pushDeviceLogs) and the blacklist. The first failing step ends the sync with its
 * error. Returns the status read first, with the device's status after the update.
 */
internal suspend fun SynchronizeDeviceSteps(
    accessSynchronizeDeviceCommand: BlueAccessSynchronizeDeviceCommand,
    deviceId: String,
    identityId: String,
    pushDeviceLogs: Boolean,
    wasUsed: Boolean?,
): BlueSDK.BlueSystemStatusExt {
    val runner = SerialTaskRunner(
        accessSynchronizeDeviceCommand.sdkService,
        synchronizeDeviceTasks(accessSynchronizeDeviceCommand, deviceId, identityId, pushDeviceLogs, wasUsed)
    )
    runner.runTasks(true)
    val statusExt = runner.getResult<BlueSDK.BlueSystemStatusExt>(ConfigOperation.GetSystemStatus)
    val updated = runner.getResult<BlueSystem.BlueSystemStatus?>(ConfigOperation.UpdateDeviceConfig)
        ?: return statusExt
    return statusExt.toBuilder().setStatus(updated).build()
}

/**
 * The tasks of [SynchronizeDeviceSteps], in their order. Each step gets the identity, the device
 * and, from GetAuthenticationToken, the JWT, as each needs them.
 */
internal fun synchronizeDeviceTasks(
    command: BlueAccessSynchronizeDeviceCommand,
    deviceId: String,
    identityId: String,
    pushDeviceLogs: Boolean,
    wasUsed: Boolean?,
): List<SerialTask> {
    val i18n = I18nHolder.i18n
    val logs = if (pushDeviceLogs) TaskStatus.READY else TaskStatus.SKIPPED
    return listOf(
        SerialTask(ConfigOperation.GetAuthenticationToken, i18n.getAuthenticationTokenTaskLabel,
            handler = GetAuthenticationTokenStep(command, identityId)),
        SerialTask(ConfigOperation.GetSystemStatus, ConfigOperation.GetSystemStatus.name,
            handler = GetSystemStatusAction(command, identityId, deviceId)),
        SerialTask(ConfigOperation.PushSystemStatus, ConfigOperation.PushSystemStatus.name,
            handler = PushSystemStatusStep(command)),
        SerialTask(ConfigOperation.GetDeviceConfig, ConfigOperation.GetDeviceConfig.name,
            handler = SynchronizeConfig(identityId, deviceId, command)::invoke),
        SerialTask(ConfigOperation.UpdateDeviceConfig, ConfigOperation.UpdateDeviceConfig.name,
            handler = UpdateDeviceConfigStep(command, identityId, deviceId)::invoke),
        SerialTask(ConfigOperation.TimeSync, ConfigOperation.TimeSync.name,
            handler = TimeSyncStep()::invoke),
        SerialTask(ConfigOperation.WaitRestart, i18n.waitForDeviceToRestartTaskLabel,
            handler = WaitRestartStep(command, identityId, deviceId, wasUsed)::invoke),
        SerialTask(ConfigOperation.PushEventLogs, ConfigOperation.PushEventLogs.name, logs, handler = { _, marker ->
            val runner = marker as SerialTaskRunner
            command.pushEventLogs(identityId, latestStatus(runner), runner.getResult(ConfigOperation.GetAuthenticationToken), deviceId)
            TaskResultFactory.result(null)
        }),
        SerialTask(ConfigOperation.PushSystemLogs, ConfigOperation.PushSystemLogs.name, logs, handler = { _, marker ->
            val runner = marker as SerialTaskRunner
            command.pushSystemLogs(identityId, latestStatus(runner), runner.getResult(ConfigOperation.GetAuthenticationToken), deviceId)
            TaskResultFactory.result(null)
        }),
        SerialTask(ConfigOperation.GetBlacklistEntries, ConfigOperation.GetBlacklistEntries.name, handler = { _, marker ->
            TaskResultFactory.result(
                command.getBlacklistEntries(deviceId, (marker as SerialTaskRunner).getResult(ConfigOperation.GetAuthenticationToken))
            )
        }),
        SerialTask(ConfigOperation.DeployBlacklistEntries, ConfigOperation.DeployBlacklistEntries.name, handler = { _, marker ->
            command.deployBlacklistEntries(identityId, deviceId, (marker as SerialTaskRunner).getResult(ConfigOperation.GetBlacklistEntries))
            TaskResultFactory.result(null)
        }),
    )
}

/**
 * The device's status after the update, or the one read first when the update gave none.
 */
private fun latestStatus(runner: SerialTaskRunner): BlueSystem.BlueSystemStatus =
    runner.getResult<BlueSystem.BlueSystemStatus?>(ConfigOperation.UpdateDeviceConfig)
        ?: runner.getResult<BlueSDK.BlueSystemStatusExt>(ConfigOperation.GetSystemStatus).status
