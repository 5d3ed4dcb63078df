package blueid.access.sdk.network.dto

import kotlinx.serialization.Serializable

/**
 * 최신 펌웨어 조회 결과 DTO.
 *
 * `production` 과 `test` 는 각각 독립적으로 optional — 어느 한쪽만 채워져 와도
 * 파싱에 성공하며, 빠진 쪽은 null 이 된다.
 */
@Serializable
data class BlueLatestFirmwareResult(
    val production: BlueLatestFirmwareInfo? = null,
    val test: BlueLatestFirmwareInfo? = null,
)
