package website.jasim_pos.wadeh

import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Starts MainActivity as Android would, optionally with the intent that launched it. */
fun launch(intent: Intent? = null): MainActivity =
    Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

val MainActivity.webView: WebView
    get() = findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView

/** The object the page reaches under [name]. */
@Suppress("UNCHECKED_CAST")
fun <T> MainActivity.bridge(name: String): T = shadowOf(webView).getJavascriptInterface(name) as T

/** Runs the UI thread until the page's last script holds [needle]; returns that script. */
fun MainActivity.awaitScript(needle: String): String {
    val deadline = System.currentTimeMillis() + 20_000
    while (System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idle()
        shadowOf(webView).lastEvaluatedJavascript?.let { if (needle in it) return it }
        Thread.sleep(20)
    }
    fail("no script with $needle; last: ${shadowOf(webView).lastEvaluatedJavascript}")
    error("unreachable")
}
