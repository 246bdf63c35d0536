package website.jasim_pos.wadeh

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.webkit.JavascriptInterface
import android.widget.Toast
import java.net.URISyntaxException

/**
 * JavaScript bridge that hands links and shared text from the WebView to
 * other apps on the device.
 *
 * Schemes are allowlisted: only the known link types are turned into
 * intents, so a crafted link can't open arbitrary components.
 */
class ExternalBridge(private val activity: Activity) {
    @JavascriptInterface
    fun open(url: String): String = guard {
        val uri = Uri.parse(url.trim())
        val intent = intentFor(uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // For intent: links, the browser_fallback_url is tried when no app handles the intent.
        val fallback = browserFallback(url)?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        launch(intent, fallback)
    }

    /** Opens the system share sheet with the given text. */
    @JavascriptInterface
    fun shareText(title: String, text: String): String = guard {
        val send = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, text)
        if (title.isNotBlank()) send.putExtra(Intent.EXTRA_SUBJECT, title)
        val chooser = Intent.createChooser(send, title.ifBlank { null })
        launch(chooser, fallback = null)
    }

    @Throws(URISyntaxException::class)
    private fun intentFor(uri: Uri): Intent {
        val scheme = uri.scheme?.lowercase() ?: error("رابط غير صالح")
        return when (scheme) {
            "tel" -> Intent(Intent.ACTION_DIAL, uri)
            // Messaging links go to SENDTO as smsto:<recipient>; a body= query value becomes the message text.
            "sms", "smsto", "mms", "mmsto" -> {
                val part = uri.encodedSchemeSpecificPart.orEmpty()
                val number = part
                    .substringBefore('?')
                    .let(Uri::decode)
                val body = part.substringAfter('?', "").split('&')
                    .firstOrNull { it.startsWith("body=") }
                    ?.let { Uri.decode(it.removePrefix("body=")) }
                val send = Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + Uri.encode(number)))
                if (!body.isNullOrEmpty()) send.putExtra("sms_body", body)
                send
            }
            "mailto" -> Intent(Intent.ACTION_SENDTO, uri)
            // intent: URLs are parsed by the platform, but never allowed to target an explicit component.
            "intent" -> Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME)
                .apply { component = null; selector = null; addCategory(Intent.CATEGORY_BROWSABLE) }
            in VIEW_SCHEMES -> Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE)
            else -> error("نوع رابط غير مدعوم: $scheme")
        }
    }

    /**
     * The browser_fallback_url carried by an intent: link, as a browser
     * intent; only http(s) targets are accepted.
     */
    private fun browserFallback(url: String): Intent? {
        if (!url.startsWith("intent:", ignoreCase = true)) return null
        val fallback = runCatching {
            Intent.parseUri(url, Intent.URI_INTENT_SCHEME).getStringExtra("browser_fallback_url")
        }.getOrNull() ?: return null
        val fallbackUri = Uri.parse(fallback)
        if (fallbackUri.scheme?.lowercase() !in setOf("http", "https")) return null
        return Intent(Intent.ACTION_VIEW, fallbackUri).addCategory(Intent.CATEGORY_BROWSABLE)
    }

    /** Launch on the UI thread; report failures to the log and a toast. */
    private fun launch(intent: Intent, fallback: Intent?) {
        activity.runOnUiThread {
            try {
                activity.startActivity(intent)
            } catch (_: ActivityNotFoundException) {
                try {
                    if (fallback == null) throw ActivityNotFoundException()
                    activity.startActivity(fallback)
                } catch (_: ActivityNotFoundException) {
                    Toast.makeText(activity, "لا يوجد على الجهاز تطبيقٌ يفتح هذا الرابط", Toast.LENGTH_LONG).show()
                }
            } catch (e: Exception) {
                Log.e(TAG, "external open failed", e)
                Toast.makeText(activity, "تعذّر فتح الرابط", Toast.LENGTH_LONG).show()
            }
        }
    }

    /** Runs [block]; returns "" on success or the error message on failure. */
    private inline fun guard(block: () -> Unit): String = try {
        block()
        ""
    } catch (e: Exception) {
        Log.e(TAG, "external bridge failed", e)
        e.message ?: e.javaClass.simpleName
    }

    companion object {
        private const val TAG = "WadehExternal"
        private val VIEW_SCHEMES = setOf("http", "https", "", "market", "whatsapp", "", "viber")
    }
}
