/*
 * Builds and posts Android notifications for beacon scanning: an ongoing foreground notification
 * with a cancel action, and one distance notification per discovered device. The Context comes
 * lazily from the injected provider, so nothing is resolved until the first notification is built.
 * showBeaconDistance gives each new device a random free notification id and records it in
 * notificationIds. Later calls for a known device go to updateBeaconDistance, which reposts under
 * the same id so that the system replaces the earlier notification. Each of the two methods
 * creates its channel again before posting.
 */
package blueid.access.sdk.commands.nearby

import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.graphics.drawable.IconCompat
import blueid.access.sdk.broadcast.CancelScanningReceiver
import blueid.access.sdk.di.ActivityFactory
import javax.inject.Provider
import kotlin.random.Random
import net.blueid.access.sdk.R

class BeaconNotifier(activityProvider: ActivityFactory) {

    val activityProvider: Provider<*> = activityProvider

    /**
     * Resolved on first use through ActivityProviderLambda, so the provider must yield a
     * ComponentActivity by then or the cast throws. That activity is then kept as the context for
     * the rest of this notifier's life.
     */
    private val context: Context by lazy(ActivityProviderLambda(this))

    /**
     * Lazy, so the system service is looked up only once the context is available; the methods
     * below cast its value directly rather than going through notificationManager.
     */
    private val notificationManagerLazy = lazy { context.getSystemService(Context.NOTIFICATION_SERVICE) }
    val notificationManager: NotificationManager get() = notificationManagerLazy.value as NotificationManager

    val foregroundChannelId = "beacon-search-notification-id"
    val beaconChannelId = "beacon-device-notification-id"
    val foregroundTitle = "Scanning Locks"
    val beaconTitle = "Device NearBy"
    /**
     * Maps a device id to the notification id its notification was posted under; nothing in this
     * class removes entries.
     */
    val notificationIds = mutableMapOf<String, Int>()
    /**
     * The cancel action and the delete intent share one broadcast PendingIntent to
     * CancelScanningReceiver, so tapping cancel and dismissing the notification both send the
     * cancel action. It also registers the foreground channel, which must exist before the
     * notification can be shown on Android 8 and later.
     */
    fun buildForegroundNotification(content: String = "Scanning ....") = NotificationCompat.Builder(context, foregroundChannelId).run {
        val actionNameCancel = context.getString(android.R.string.cancel)
        val intent = Intent(context, CancelScanningReceiver::class.java).apply {
            action = "blueid.sdk.ACTION_CANCEL_SCANNING"
        }
        // Request code 0 with FLAG_UPDATE_CURRENT makes repeated builds reuse and refresh the same
        // PendingIntent instead of adding new ones.
        val cancelPendingIntent = PendingIntent.getBroadcast(context,0,intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val icon: IconCompat = IconCompat.createWithResource(context, R.drawable.ic_beacon_notification)
        setSmallIcon(icon)
        setContentTitle(foregroundTitle).setContentText(content)
        setContentIntent(
            PendingIntent.getActivity(
                context, 0,
                context.packageManager.getLaunchIntentForPackage(context.packageName),
                PendingIntent.FLAG_UPDATE_CURRENT or
                        PendingIntent.FLAG_IMMUTABLE
            )
        )
        addAction(android.R.drawable.ic_menu_close_clear_cancel, actionNameCancel, cancelPendingIntent)
        setAutoCancel(false)
        // Ongoing and not auto-cancelled, so it stays for as long as scanning runs.
        setOngoing(true)
        priority = NotificationCompat.PRIORITY_MAX
        setDeleteIntent(cancelPendingIntent)
        val notificationChannel = NotificationChannel(
            foregroundChannelId,
            "BlueID Beacon",
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            description = "Scanned BlueID Beacon"
        }
        (notificationManagerLazy.value as NotificationManager).createNotificationChannel(notificationChannel)
        build()
    }

    /**
     * Delegates to updateBeaconDistance when the device already has an id, so a device never gets
     * two notifications. The distance is formatted in the default locale: for example, 3.14159
     * becomes 3.14, which gives "beacon-1 discovered 3.14 meters away".
     */
    fun showBeaconDistance(deviceId: String, distance: Double) {
        if (notificationIds[deviceId] != null) {
            updateBeaconDistance(deviceId, distance)
            return
        }
        val distanceFormatted = String.format("%.2f", distance)
        val content = "$deviceId discovered $distanceFormatted meters away"
        val channel = NotificationChannel(
            beaconChannelId, "BlueID Beacon Scanning",
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            description = "Scanning for BlueID Beacons"
        }
        (notificationManagerLazy.value as NotificationManager).createNotificationChannel(channel)
        val builder: NotificationCompat.Builder =
            NotificationCompat.Builder(context, beaconChannelId).apply {
                setSmallIcon(IconCompat.createWithResource(context, R.drawable.ic_beacon_notification))
                setContentTitle(beaconTitle)
                setContentIntent(
                    PendingIntent.getActivity(
                        context, 0,
                        context.packageManager.getLaunchIntentForPackage(context.packageName),
                        PendingIntent.FLAG_UPDATE_CURRENT or
                                PendingIntent.FLAG_IMMUTABLE
                    )
                )
                priority = NotificationCompat.PRIORITY_HIGH
                setContentText(content)
            }
        val notification = builder.build()
        // Ids come from 1..10000. Up to 1000 random draws are checked against a snapshot of the
        // ids already in use. After that, a linear scan takes the lowest free id.
        val notificationIdRange = 1..10000
        val maxAttempts = 1000
        // Convert existing values to a set for fast lookup
        val usedNumbers = notificationIds.values.toSet()
        repeat(maxAttempts) {        // Generate random number in range
            // last + 1 is needed because the upper bound of nextInt is exclusive; without it,
            // 10000 could never be drawn.
            val uniqueValue = Random.nextInt(notificationIdRange.first, notificationIdRange.last + 1)
            if (uniqueValue !in usedNumbers) {
                notificationIds[deviceId] = uniqueValue
                (notificationManagerLazy.value as NotificationManager).notify(uniqueValue, notification)
                return
            }
        }
        // Fall back to the first free id in the range
        for (candidate in notificationIdRange) {
            // For example, if ids 1 and 2 are taken and every random draw collided, candidate 3 is
            // chosen.
            if (candidate !in usedNumbers) {
                notificationIds[deviceId] = candidate
                (notificationManagerLazy.value as NotificationManager).notify(candidate, notification)
                return
            }
        }
        // Reached only when all 10000 ids are already mapped to devices.
        throw IllegalStateException("No unique values left in range $notificationIdRange")
    }

    /**
     * Reposts the device's notification under its recorded id. An unknown device goes to
     * showBeaconDistance instead. The two methods call each other only under opposite conditions,
     * so they do not recurse back and forth.
     */
    fun updateBeaconDistance(deviceId: String, distance: Double) {
        val id = notificationIds[deviceId] ?: run {
            showBeaconDistance(deviceId, distance)
            return
        }
        // Formatted the same way as the first post, for example "beacon-1 updated 2.50 meters
        // away".
        val distanceFormatted: String = String.format("%.2f", distance)
        val content = "$deviceId updated $distanceFormatted meters away"
        val channel = NotificationChannel(
            beaconChannelId, "BlueID Beacon Scanning",
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            description = "Scanning for BlueID Beacons"
        }
        (notificationManagerLazy.value as NotificationManager).createNotificationChannel(channel)
        val builder: NotificationCompat.Builder =
            NotificationCompat.Builder(context, beaconChannelId).apply {
                setSmallIcon(IconCompat.createWithResource(context, R.drawable.ic_beacon_notification))
                setContentTitle(beaconTitle)
                setContentIntent(
                    PendingIntent.getActivity(
                        context, 0,
                        context.packageManager.getLaunchIntentForPackage(context.packageName),
                        PendingIntent.FLAG_UPDATE_CURRENT or
                                PendingIntent.FLAG_IMMUTABLE
                    )
                )
                priority = NotificationCompat.PRIORITY_HIGH
                setContentText(content)
            }
        // The id is the same one used for the first post, so this notification replaces the
        // earlier one instead of adding another.
        val notification = builder.build()
        (notificationManagerLazy.value as NotificationManager).notify(id, notification)
    }
}
