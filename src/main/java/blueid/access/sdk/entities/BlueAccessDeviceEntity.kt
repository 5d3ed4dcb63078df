package blueid.access.sdk.entities

import androidx.room.Entity
import blueid.access.sdk.pb.BlueSDK

/**
 * Local cached device object.
 */
@Entity(
    tableName = "devices",
    primaryKeys = ["identityId", "deviceId"]
)
/**
 * The composite key lets one deviceId be cached once per identity.
 */
data class BlueAccessDeviceEntity (
    val identityId: String,
    val deviceId: String,
    val objectId: Int,
    val objectName: String? = null,
    val deviceStatus: String? = null
) {
    /**
     * identityId is not copied into the result.
     */
    fun toBlueAccessDevice(): BlueSDK.BlueAccessDevice {
        val deviceBuilder = BlueSDK.BlueAccessDevice.newBuilder()
            .setDeviceId(deviceId)
            .setObjectId(objectId)

        // Name and status are set only when present; otherwise the builder keeps its default.
        if (objectName != null) {
            deviceBuilder.objectName = objectName
        }
        if (deviceStatus != null) {
            deviceBuilder.deviceStatus = deviceStatus
        }

        return deviceBuilder.build()
    }
}
