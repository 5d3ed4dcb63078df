/*
 * Serializable hardware description whose enum type is left out of the encoded form and sent as
 * its name string instead.
 */
package blueid.access.sdk.network.dto

import blueid.access.sdk.pb.BlueCore
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
data class BlueHardware(
    @Transient
    val hwType: BlueCore.BlueHardwareType = BlueCore.BlueHardwareType.UnknownHardware,
    val version: Int,
    val serialNumber: String = "00000000000000000000",
) {
    /**
     * Because hwType is transient, decoding leaves it at UnknownHardware, so only this string
     * carries the type.
     */
    @SerialName("type")
    val type: String = hwType.name
}
