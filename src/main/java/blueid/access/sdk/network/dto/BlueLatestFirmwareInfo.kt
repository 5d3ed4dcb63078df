package blueid.access.sdk.network.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 최신 펌웨어 정보
 *
 * @property version 최신 펌웨어 버전
 * @property testVersion 테스트 펌웨어 버전 (null 가능)
 * @property url 펌웨어 파일 URL
 */
@Serializable
data class BlueLatestFirmwareInfo(
    @SerialName("version")
    val version: Int,

    @SerialName("testVersion")
    val testVersion: Int? = null,

    @SerialName("url")
    val url: String,
)
