/*
 * Mirrors the protobuf BlueLocalTimestamp as a serializable data class, converting in both
 * directions by copying the six fields one by one with no range checks.
 */
package blueid.access.sdk.network.dto

import blueid.access.sdk.pb.BlueCore
import kotlinx.serialization.Serializable

/**
 * [blueid.access.sdk.pb.BlueCore.BlueLocalTimestamp] 의 JSON-friendly 미러.
 *
 * [BlueCore.BlueLocalTimestamp] ↔ [BlueLocalTimestampDTO] 로 변환한다.
 * 필드 명명 (year/month/date/hours/minutes/seconds) 과 1:1 매치 — 변환은
 * 단순 값 복사. 모든 필드는 필수.
 */
@Serializable
data class BlueLocalTimestampDTO(
    val year: Int,
    val month: Int,
    val date: Int,
    val hours: Int,
    val minutes: Int,
    val seconds: Int,
) {
    /**
     * Values pass through unchanged, so a month of 13 would reach the protobuf message as 13.
     */
    fun toBlueLocalTimestamp(): BlueCore.BlueLocalTimestamp =
        BlueCore.BlueLocalTimestamp.newBuilder()
            .setYear(year)
            .setMonth(month)
            .setDate(date)
            .setHours(hours)
            .setMinutes(minutes)
            .setSeconds(seconds)
            .build()

    companion object {
        // Reads each field from the message, so converting back with toBlueLocalTimestamp yields
        // the same six values.
        fun fromBlueLocalTimestamp(timestamp: BlueCore.BlueLocalTimestamp): BlueLocalTimestampDTO =
            BlueLocalTimestampDTO(
                year = timestamp.year,
                month = timestamp.month,
                date = timestamp.date,
                hours = timestamp.hours,
                minutes = timestamp.minutes,
                seconds = timestamp.seconds,
            )
    }
}
