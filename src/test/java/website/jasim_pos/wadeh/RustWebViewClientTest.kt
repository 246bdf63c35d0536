/*
 * Checks that the activity's RustWebViewClient answers a GET of the origin root with the bundled
 * index.html: whole with status 200, or for an open-ended Range header with status 206.
 */
package website.jasim_pos.wadeh

import android.net.Uri
import android.webkit.WebResourceRequest
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RustWebViewClientTest {
    /**
     * A minimal request for the origin root in which only the headers vary between calls.
     */
    private fun request(headers: Map<String, String>) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse("https://wadeh.localhost/")
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = headers
    }

    @Test
    fun servesTheStartPageWholeOrFromTheRangeStart() {
        val activity = launch()
        val client = shadowOf(activity.webView).webViewClient
        val page = activity.assets.open("index.html").use { it.readBytes() }

        val whole = client.shouldInterceptRequest(activity.webView, request(emptyMap()))!!
        assertEquals(200, whole.statusCode)
        assertArrayEquals(page, whole.data.readBytes())

        // bytes=10- asks for byte 10 through the last byte of the page.
        val ranged = client.shouldInterceptRequest(activity.webView, request(mapOf("Range" to "bytes=10-")))!!
        assertEquals(206, ranged.statusCode)
        assertEquals(10L, ranged.data.skip(10))
        assertArrayEquals(page.copyOfRange(10, page.size), ranged.data.readBytes())
    }
}
