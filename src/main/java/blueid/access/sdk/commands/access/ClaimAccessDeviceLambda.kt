/*
 * Claims the device, resyncs the identity, resets device defaults, then syncs the device,
 * returning its status or null.
 */
package blueid.access.sdk.commands.access

internal suspend fun BlueClaimAccessDeviceCommand.claimAccessDevice(
    identityId: String,
    deviceId: String,
    label: String,
    syncFlag: Boolean?
): Any? {
    claimDevice(identityId, deviceId, label)
    syncIdentity(identityId)
    resetToDeviceDefaults(identityId, deviceId)

    return syncDevice(identityId, deviceId, syncFlag)?.status
}
