package blueid.access.sdk.commands.access

/**
 * The steps of updateAccessDeviceFirmware; a step reads the results of earlier ones by these ids.
 */
internal enum class FirmwareOperation {
    GetAuthenticationToken,
    CheckLatestFirmware,
    DownloadLatestFirmware,
    PrepareUpdate,
    StartBootloader,
    FindDfuPeripheral,
    UpdateFirmware,
    WaitRestart,
}
