package blueid.access.sdk.network.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 최신 펌웨어 정보 요청 데이터
 *
 * @property deviceId 디바이스 ID
 */
@Serializable
internal data class BlueLatestFirmwareRequest(
    @SerialName("deviceId")
    val deviceId: String,
)
