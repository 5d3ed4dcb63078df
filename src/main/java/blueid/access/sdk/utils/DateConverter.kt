package blueid.access.sdk.utils

import blueid.access.sdk.pb.BlueCore.BlueLocalTimestamp
import java.util.Calendar
import java.util.Date
import java.util.TimeZone

object DateConverter {
    /**
     * Convert epoch time to a local timestamp in the given time zone
     *
     * @return {BlueLocalTimestamp} in the given time zone
     */
    fun fromEpoch(
        epochMillisecs: Long,
        timeZone: TimeZone = TimeZone.getTimeZone("UTC")
    ): BlueLocalTimestamp {
        // get a calendar instance, which defaults to "now"
        val instance = Calendar.getInstance(timeZone)
        // create a new Date object
        val date = Date(epochMillisecs)
        // assign the new Date to the calendar
        instance.time = date

        // Calendar months are 0-based, so add 1; March is MONTH 2 and is stored as 3.
        return BlueLocalTimestamp.newBuilder()
            .setYear(instance[Calendar.YEAR])
            .setMonth(instance[Calendar.MONTH] + 1)
            .setDate(instance[Calendar.DATE])
            .setHours(instance[Calendar.HOUR_OF_DAY])
            .setMinutes(instance[Calendar.MINUTE])
            .setSeconds(instance[Calendar.SECOND])
            .build()
    }

    /**
     * Convert a local timestamp in the given time zone to a Date, or null if it is not after the epoch
     */
    fun toDate(
        localTimestamp: BlueLocalTimestamp,
        timeZone: TimeZone = TimeZone.getTimeZone("UTC")
    ): Date? {
        // The instance starts at now, so MILLISECOND is reset below. Calendar is lenient, so month
        // 13 rolls to January of the next year.
        val instance = Calendar.getInstance(timeZone)
        // Set year component
        instance[Calendar.YEAR] = localTimestamp.year
        // Set month component
        instance[Calendar.MONTH] = localTimestamp.month - 1 // Calendar month is 0-based
        // Set date (day of month) component
        instance[Calendar.DATE] = localTimestamp.date
        // Set hour component
        instance[Calendar.HOUR_OF_DAY] = localTimestamp.hours // 24-hour format
        // Set minute component
        instance[Calendar.MINUTE] = localTimestamp.minutes
        // Set second component
        instance[Calendar.SECOND] = localTimestamp.seconds
        instance[Calendar.MILLISECOND] = 0

        // Instants at or before the epoch give null.
        return instance.time.takeIf { it.time > 0 }
    }
}
