/*
 * Handles Firebase Messaging callbacks. A new token is stored and forwarded through PushBridge.
 * Each incoming message has its fields resolved from the notification payload first, then the data
 * map, then defaults, and is handed to NotifyBridge.
 */
package website.jasim_pos.wadeh

import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * Forwards refreshed FCM tokens to [PushBridge] and turns incoming FCM
 * messages into system notifications via [NotifyBridge].
 */
class WadehMessagingService : FirebaseMessagingService() {

    companion object {
        private const val TAG = "WadehFcmService"
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // Only the first 12 characters are logged.
        Log.i(TAG, "FCM token refreshed (${token.take(12)}…)")
        PushBridge.saveAndBroadcastToken(applicationContext, token)
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        val data = remoteMessage.data
        val notification = remoteMessage.notification
        // A notification title or body that is present but empty still wins over the data keys,
        // which is why the blank check below can trigger.
        val title = notification?.title ?: data["title"] ?: "تنبيه من وضح"
        val body = notification?.body ?: data["body"] ?: ""
        if (title.isBlank() && body.isBlank()) return
        // An explicit channel_id wins; otherwise kind "update" maps to "app_updates" and anything
        // else to "announcements".
        val channelId = data["channel_id"] ?: if (data["kind"] == "update") "app_updates" else "announcements"
        // With neither key present, the tag is "fcm-" plus the current milliseconds, so untagged
        // messages get distinct tags.
        val tag = data["tag"] ?: data["broadcast_id"] ?: "fcm-${System.currentTimeMillis()}"
        val url = data["url"] ?: "/notifications"
        val actionType = data["action_type"] ?: "open_route"
        // When no action_url is sent and no url either, this resolves to "/notifications".
        val actionUrl = data["action_url"] ?: url
        val broadcastId = data["broadcast_id"] ?: ""
        NotifyBridge.showSystemNotification(
            applicationContext,
            channelId,
            tag,
            title,
            body,
            url,
            actionType,
            actionUrl,
            broadcastId,
        )
    }
}
