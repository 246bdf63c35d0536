/*
 * Keeps a single FCM token in private SharedPreferences and pushes each new one into the page as a
 * DOM event. Code outside the class, such as the messaging service, calls saveAndBroadcastToken,
 * which reaches the page only through the static weak reference that the newest bridge sets in
 * init. With no live bridge, a token is only stored. The page's getToken returns the stored value
 * at once and asks Firebase for a fresh one, which arrives later through the event.
 */
package website.jasim_pos.wadeh

import android.app.Activity
import android.content.Context
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import org.json.JSONObject
import java.lang.ref.WeakReference

/**
 * Push-token handoff between [WadehMessagingService] (which fires whenever
 * FCM mints or rotates a token) and the WebView.
 *
 * The latest token is cached in SharedPreferences and dispatched to the page
 * as a `wadeh:fcm-token` event.
 */
class PushBridge(private val activity: Activity, private val webView: WebView) {

    companion object {
        private const val TAG = "WadehPush"
        private const val PREFS = "wadeh_push"
        private const val KEY_TOKEN = "fcm_token"
        private const val TOKEN_EVENT = "wadeh:fcm-token"

        /** The most recently created bridge, used to forward new tokens to the page. */
        @Volatile
        private var activeBridge: WeakReference<PushBridge>? = null

        /**
         * A missing key and a stored null both come back as "".
         */
        fun readCachedToken(context: Context): String =
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY_TOKEN, "") ?: ""

        fun saveAndBroadcastToken(context: Context, token: String) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_TOKEN, token)
                .apply()
            // Stays a no-op when no bridge was created, or when it was destroyed or collected; the
            // page then sees the token only on its next getToken.
            activeBridge?.get()?.dispatchTokenToWebView(token)
        }
    }

    init {
        // The last bridge constructed wins, so an earlier one stops receiving tokens.
        activeBridge = WeakReference(this)
    }

    @JavascriptInterface
    fun isAvailable(): Boolean = try {
        // Any throwable from Firebase, not only an empty app list, is reported as false.
        FirebaseApp.getApps(activity).isNotEmpty()
    } catch (_: Throwable) {
        false
    }

    @JavascriptInterface
    fun getToken(): String {
        val cached = readCachedToken(activity)
        if (isAvailable()) {
            try {
                // The listener fires later, so a fresh token never shows up in this call's return
                // value; on a first run the page may get "" and then the event.
                FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        val token = task.result.orEmpty()
                        if (token.isNotBlank()) {
                            saveAndBroadcastToken(activity.applicationContext, token)
                        }
                    } else {
                        Log.w(TAG, "FCM token fetch failed", task.exception)
                    }
                }
            } catch (e: Throwable) {
                Log.w(TAG, "FCM unavailable", e)
            }
        }
        return cached
    }

    @JavascriptInterface
    fun deleteToken() {
        // The cache is cleared before the availability check, so it empties even when Firebase is
        // absent.
        activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .remove(KEY_TOKEN)
            .apply()
        if (!isAvailable()) return
        try {
            FirebaseMessaging.getInstance().deleteToken()
        } catch (_: Throwable) {
            // ignore
        }
    }

    /**
     * JSONObject.quote turns the token into an escaped JS string literal. The hop to the UI thread
     * is needed because callers include the Firebase listener and the messaging service.
     */
    internal fun dispatchTokenToWebView(token: String) {
        val js = "window.dispatchEvent(new CustomEvent('$TOKEN_EVENT', " +
            "{ detail: ${JSONObject.quote(token)} }))"
        activity.runOnUiThread {
            try {
                webView.evaluateJavascript(js, null)
            } catch (_: Throwable) {
                // ignore
            }
        }
    }

    /** Clears the static reference if it still points at this bridge. */
    fun destroy() {
        // The identity check means a late destroy from an older bridge leaves a newer bridge's
        // registration in place.
        if (activeBridge?.get() === this) activeBridge = null
    }
}
