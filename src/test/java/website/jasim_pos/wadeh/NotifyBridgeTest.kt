/*
 * Feeds data-only push payloads to WadehMessagingService and checks the notifications NotifyBridge
 * posts. It follows each tap by starting MainActivity, or giving it a new intent, with the intent
 * saved in the notification's PendingIntent.
 */
package website.jasim_pos.wadeh

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotifyBridgeTest {
    private val service = Robolectric.buildService(WadehMessagingService::class.java).create().get()
    private val manager = shadowOf(service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    /**
     * Each pair goes straight into the RemoteMessage's Bundle as a string entry.
     */
    private fun receive(vararg data: Pair<String, String>) =
        service.onMessageReceived(RemoteMessage(Bundle().apply { data.forEach { (k, v) -> putString(k, v) } }))

    @Test
    fun pushMessageBecomesANotificationWhoseTapOpensItsRoute() {
        // Without a kind the channel is announcements, and without an action_type the tap still
        // opens /offers/7 on the origin.
        receive("title" to "عرض", "body" to "خصم اليوم", "tag" to "offer", "action_url" to "/offers/7")
        val offer = manager.getNotification("offer", 1)
        assertEquals("announcements", offer.channelId)
        assertEquals("عرض", offer.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("خصم اليوم", offer.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // The saved intent launches a fresh activity, so the route is taken in onCreate.
        val activity = Robolectric.buildActivity(MainActivity::class.java, shadowOf(offer.contentIntent).savedIntent).setup()
        assertEquals("https://wadeh.localhost/offers/7", shadowOf(activity.get().webView).lastLoadedUrl)

        // The same tag replaces; another tag stands beside it, on its own channel.
        receive("title" to "عرض جديد", "tag" to "offer")
        // kind update selects the app_updates channel. With action_type open_url the plain url
        // /updates is the target, and the tap reaches the running activity through onNewIntent.
        receive("body" to "إصدار جديد", "kind" to "update", "tag" to "v2", "url" to "/updates", "action_type" to "open_url")
        // Two notifications remain: the replaced offer and v2.
        assertEquals(2, manager.size())
        assertEquals("عرض جديد", manager.getNotification("offer", 1).extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        val update = manager.getNotification("v2", 1)
        assertEquals("app_updates", update.channelId)
        activity.newIntent(shadowOf(update.contentIntent).savedIntent)
        assertEquals("https://wadeh.localhost/updates", shadowOf(activity.get().webView).lastLoadedUrl)

        // A whitespace-only title with no body posts nothing, so the count stays at two.
        receive("title" to " ", "tag" to "blank")
        assertEquals(2, manager.size())
    }
}
