package website.jasim_pos.wadeh

import android.content.Context
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Matches a single range with an explicit start, e.g. "bytes=100-" or "bytes=100-199". Suffix
 * forms like "bytes=-500" are excluded.
 */
private val SINGLE_RANGE_WITH_START = Regex("bytes=\\d+-\\d*")

/**
 * The WebView's client: every request goes to the Rust core, whose response is returned as is.
 */
class RustWebViewClient(private val context: Context) : WebViewClient() {
    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
        val response = RustCore.handleRequest(context, request) ?: return null
        val range = request.requestHeaders.entries.firstOrNull { it.key.equals("Range", true) }?.value
        if (response.statusCode == 206 && range != null && SINGLE_RANGE_WITH_START.matches(range)) {
            // WebView skips `start` bytes of a 206 body itself, but the core's body already begins there.
            val start = range.substringAfter('=').substringBefore('-').toLong()
            response.data = SkippedPrefixInputStream(start, response.data)
        }
        return response
    }
}
