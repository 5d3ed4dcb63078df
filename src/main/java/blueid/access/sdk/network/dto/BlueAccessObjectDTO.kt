/*
 * Holds a serializable access-object record and converts it into the protobuf BlueAccessObject,
 * filling in absent optional fields.
 */
package blueid.access.sdk.network.dto

import blueid.access.sdk.pb.BlueSDK

import kotlinx.serialization.Serializable

@Serializable
data class BlueAccessObjectDTO(
    val _id: String,
    val objectId: Int,
    val name: String,
    val description: String? = null,
    val deviceIds: List<String> = emptyList(),
) {
    /**
     * A null description is sent as an empty string, because protobuf builder setters throw on
     * null.
     */
    fun toBlueAccessObject(): BlueSDK.BlueAccessObject = BlueSDK.BlueAccessObject.newBuilder()
        .setId(_id)
        .setObjectId(objectId)
        .setName(name)
        .setDescription(description ?: "")
        .addAllDeviceIds(deviceIds)
        .build()
}
