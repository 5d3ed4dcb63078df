/*
 * Loads a stored identity, may fetch its devices through a get-devices command, keeps the first
 * entry per device id and sorts by id.
 */
package blueid.access.sdk.commands.access

import blueid.access.sdk.pb.BlueSDK
import blueid.access.sdk.utils.DialogUtils

internal suspend fun listDevicesCoroutine(
    blueAccessListDevicesCommand: BlueAccessListDevicesCommand,
    identityId: String,
    upToDate: Boolean
): BlueSDK.BlueAccessDeviceList {
    val devices = (
            blueAccessListDevicesCommand.sdkService.database.identityDao()
                .findById(identityId)?.let { entity ->
                    val identity = entity.toBlueAccessIdentity()
                    // When upToDate is true nothing is fetched and the list stays empty; a missing
                    // identity also gives an empty list.
                    if (upToDate) {
                        emptyList()
                    } else if (!DialogUtils.checkValidityStart(identity)) {
                        // A failed validity start check returns an empty list at once.
                        return BlueSDK.BlueAccessDeviceList.newBuilder().build()
                    } else {
                        BlueAccessGetDevicesCommand(blueAccessListDevicesCommand.sdkService).run(
                            entity.identityId
                        ).devicesList
                    }
                } ?: emptyList()
            ).distinctBy { it.deviceId }
        .sortedWith(kotlin.Comparator { a, b ->
            val aId: String? = a.deviceId
            val bId: String? = b.deviceId
            // Null ids sort first: ids b, null, a become null, a, b.
            when {
                aId == null && bId == null -> 0
                aId == null -> -1
                bId == null -> 1
                else -> aId.compareTo(bId)
            }
        })
    return BlueSDK.BlueAccessDeviceList.newBuilder()
        .addAllDevices(devices)
        .build()
}
