package blueid.access.sdk.commands.access

/**
 * The steps of synchronizeAccessDevice; a step reads the results of earlier ones by these ids.
 */
internal enum class ConfigOperation {
    GetAuthenticationToken,
    GetSystemStatus,
    PushSystemStatus,
    GetDeviceConfig,
    UpdateDeviceConfig,
    TimeSync,
    WaitRestart,
    PushEventLogs,
    PushSystemLogs,
    GetBlacklistEntries,
    DeployBlacklistEntries,
}
