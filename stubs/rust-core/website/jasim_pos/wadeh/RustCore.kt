/*
 * Stand-in for the Rust core, the host that answers the WebView's requests in the real app; it is
 * not part of this repository. This one serves the app's origin (any *.localhost host) from the
 * APK's assets, with single byte ranges.
 */
package website.jasim_pos.wadeh

import android.content.Context
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import java.io.ByteArrayInputStream
import java.io.IOException
import java.net.URLConnection

object RustCore {
    private val RANGE = Regex("bytes=(\\d+)-(\\d*)")

    /** The response to [request], or null when the request is not for the app's own files. */
    fun handleRequest(context: Context, request: WebResourceRequest): WebResourceResponse? {
        if (request.url.host?.endsWith(".localhost") != true) return null
        val path = request.url.path.orEmpty().trimStart('/').ifEmpty { "index.html" }
        val bytes = try {
            context.assets.open(path).use { it.readBytes() }
        } catch (_: IOException) {
            return null
        }
        val mime = URLConnection.guessContentTypeFromName(path) ?: "application/octet-stream"
        val header = request.requestHeaders.entries.firstOrNull { it.key.equals("Range", true) }?.value
        val range = header?.let { RANGE.matchEntire(it) }
            ?: return WebResourceResponse(mime, null, 200, "OK", emptyMap(), ByteArrayInputStream(bytes))
        val from = range.groupValues[1].toInt()
        val to = minOf(range.groupValues[2].toIntOrNull() ?: bytes.lastIndex, bytes.lastIndex)
        val headers = mapOf("Content-Range" to "bytes $from-$to/${bytes.size}")
        return WebResourceResponse(mime, null, 206, "Partial Content", headers,
            ByteArrayInputStream(bytes, from, to - from + 1))
    }
}
