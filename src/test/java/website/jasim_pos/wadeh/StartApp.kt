package website.jasim_pos.wadeh

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/**
 * Starts the app in its host, Robolectric, and prints what the WebView loaded and the names the
 * page reaches the bridges under. Run by the README's start command; not part of the test suite.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val webView = shadowOf(launch().webView)
        val names = ReflectionHelpers.getField<Map<String, Any>>(webView, "javascriptInterfaces").keys
        println("loaded: ${webView.lastLoadedUrl}")
        println("bridges: ${names.sorted().joinToString()}")
    }
}
