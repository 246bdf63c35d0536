/*
 * Turns one push message into a system notification. It creates the channel on first use, builds
 * an intent for MainActivity that carries the route extras, wraps it in a PendingIntent keyed by
 * the tag, and posts it under that tag. MainActivity.route reads back the same extra keys, so both
 * sides share the EXTRA_ constants.
 */
package website.jasim_pos.wadeh

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

/**
 * Shows push messages as system notifications; a tap opens [MainActivity] on the message's route.
 */
object NotifyBridge {
    const val EXTRA_URL = "url"
    const val EXTRA_ACTION_TYPE = "action_type"
    const val EXTRA_ACTION_URL = "action_url"
    const val EXTRA_BROADCAST_ID = "broadcast_id"

    /** Notifications are told apart by tag, so one id serves them all. */
    private const val NOTIFICATION_ID = 1

    fun showSystemNotification(
        context: Context,
        channelId: String,
        tag: String,
        title: String,
        body: String,
        url: String,
        actionType: String,
        actionUrl: String,
        broadcastId: String,
    ) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Only a channel not yet registered is created. The two known ids get fixed Arabic display
        // names, and any other id is shown as itself.
        if (manager.getNotificationChannel(channelId) == null) {
            val name = when (channelId) {
                "app_updates" -> "تحديثات التطبيق"
                "announcements" -> "الإعلانات"
                else -> channelId
            }
            manager.createNotificationChannel(NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_DEFAULT))
        }
        val open = Intent(context, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .putExtra(EXTRA_URL, url)
            .putExtra(EXTRA_ACTION_TYPE, actionType)
            .putExtra(EXTRA_ACTION_URL, actionUrl)
            .putExtra(EXTRA_BROADCAST_ID, broadcastId)
        // A request code per tag keeps each notification's extras apart.
        val tap = PendingIntent.getActivity(
            context, tag.hashCode(), open, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // Auto-cancel removes the notification from the shade once it is tapped.
        val notification = Notification.Builder(context, channelId)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(body)
            .setContentIntent(tap)
            .setAutoCancel(true)
            .build()
        // Posting again with the same tag and id replaces the earlier notification, so a second
        // message tagged offer updates it instead of adding one.
        manager.notify(tag, NOTIFICATION_ID, notification)
    }
}
