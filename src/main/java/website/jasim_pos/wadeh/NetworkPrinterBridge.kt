/*
 * Queues print jobs from JavaScript running in a WebView and sends them as raw bytes to a network
 * printer over TCP. print checks the host, port and width at once and returns an error string, or
 * an empty string if the job was queued. The job then runs on one background thread:
 * ThermalRender.packets builds the byte packets, concat joins them, and send writes them over a
 * socket while a Wi-Fi lock is held. Each job ends by sending a browser event with the job id and
 * an error text, which is empty on success.
 */
package website.jasim_pos.wadeh

import android.app.Activity
import android.content.Context
import android.net.wifi.WifiManager
import android.os.Build
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView
import java.io.IOException
import java.net.ConnectException
import java.net.InetSocketAddress
import java.net.NoRouteToHostException
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject

class NetworkPrinterBridge(
    private val activity: Activity,
    private val webView: WebView,
) {
    /**
     * One worker thread runs jobs one at a time in queue order, so two jobs never write to a
     * printer at the same time.
     */
    private val worker: ExecutorService = Executors.newSingleThreadExecutor()

    @JavascriptInterface
    fun print(
        jobId: String,
        host: String,
        port: Int,
        base64: String,
        dots: Int,
        cut: Boolean,
    ): String {
        val cleanHost = host.trim()
        // These checks run on the calling thread, so a bad address or width is rejected before any
        // work is queued.
        if (!validHost(cleanHost)) return "عنوان الطابعة غير صالح"
        if (port !in 1..65535) return "منفذ الطابعة غير صالح"
        if (dots !in 8..2048) return "عرض الطباعة غير صالح"

        // Any error in rendering or sending is reported only through the event, never through the
        // return value.
        worker.execute {
            val error = try {
                val packets = ThermalRender.packets(activity, "netprint", base64, dots, cut, ThermalRender.DESKTOP_BAND)
                withWifiAwake {
                    send(cleanHost, port, concat(packets))
                }
                ""
            } catch (e: Exception) {
                Log.e(TAG, "network print failed", e)
                message(e, cleanHost, port)
            }
            // JSONObject escapes the id and error text, so they can go straight into the script in
            // emit.
            emit(PRINT_EVENT, JSONObject().put("id", jobId).put("error", error).toString())
        }
        // An empty string here only means the job was queued, not that it printed.
        return ""
    }

    /** Ends the worker once queued jobs finish; the activity calls it on destroy. */
    fun destroy() = worker.shutdown()

    /** One connection per job; the job is written in chunks, then half-closed. */
    internal fun send(host: String, port: Int, job: ByteArray) {
        Socket().use { socket ->
            socket.tcpNoDelay = true
            socket.soTimeout = WRITE_TIMEOUT_MS
            try {
                // Bounds the buffer to the job size: a 10,000-byte job gets 65,536, and a
                // 3,000,000-byte job gets 1,048,576.
                socket.sendBufferSize = job.size.coerceIn(65536, MAX_SEND_BUFFER)
            } catch (e: Exception) {
                // Buffer size is only a hint; keep the system default.
            }
            socket.connect(InetSocketAddress(host, port), CONNECT_TIMEOUT_MS)
            val output = socket.getOutputStream()
            var offset = 0
            while (offset < job.size) {
                // Writes at most 16,384 bytes per call: a 40,000-byte job is sent as 16,384,
                // 16,384 and 7,232.
                val n = minOf(CHUNK, job.size - offset)
                output.write(job, offset, n)
                offset += n
            }
            output.flush()
            // Half-close so the printer sees a clean end of job.
            socket.shutdownOutput()
            // Bounded grace before close().
            Thread.sleep(CLOSE_GRACE_MS)
        }
    }

    internal fun concat(packets: List<ByteArray>): ByteArray {
        // Sizes the output to the total length of all packets, then copies them back to back in
        // list order.
        val out = ByteArray(packets.sumOf { it.size })
        var offset = 0
        for (packet in packets) {
            System.arraycopy(packet, 0, out, offset, packet.size)
            offset += packet.size
        }
        return out
    }

    private fun <T> withWifiAwake(block: () -> T): T {
        val lock = try {
            val manager = activity.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
            // Uses the low-latency Wi-Fi mode on API level 29 and above, and the high-performance
            // mode below that.
            val mode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) WifiManager.WIFI_MODE_FULL_LOW_LATENCY else WifiManager.WIFI_MODE_FULL_HIGH_PERF
            manager?.createWifiLock(mode, "WadehNetPrinter")?.also {
                // Without reference counting, the single release in the finally block frees the
                // lock no matter how often it was acquired.
                it.setReferenceCounted(false)
                it.acquire()
            }
        } catch (e: Exception) {
            Log.w(TAG, "wifi lock unavailable", e)
            null
        }
        try {
            return block()
        } finally {
            // A failed release is ignored so it cannot hide the send result or error.
            try {
                lock?.release()
            } catch (e: Exception) {
            }
        }
    }

    private fun message(e: Exception, host: String, port: Int): String {
        // The timeout, no-route and refused branches must come before IOException, because those
        // exceptions are subclasses of it.
        return when (e) {
            is SocketTimeoutException, is NoRouteToHostException ->
                "لا ردّ من الطابعة على $host — تأكّد أنها مشغّلة وأن الهاتف على شبكة المحل نفسها"
            is ConnectException ->
                "الطابعة على $host رفضت الاتصال — تأكّد من المنفذ ($port)"
            is IOException ->
                "انقطع الاتصال بالطابعة${e.message?.takeIf { it.isNotBlank() }?.let { ": $it" } ?: ""}"
            else -> e.message ?: e.javaClass.simpleName
        }
    }

    private fun emit(event: String, detailJson: String) {
        // detailJson is placed into the script as a JavaScript object literal, and the event fires
        // on window.
        val js = "window.dispatchEvent(new CustomEvent('$event', { detail: $detailJson }))"
        activity.runOnUiThread {
            webView.evaluateJavascript(js, null)
        }
    }

    companion object {
        private const val TAG = "WadehNetPrinter"
        private const val PRINT_EVENT = "wadeh-net-print"
        private const val CONNECT_TIMEOUT_MS = 5_000
        private const val WRITE_TIMEOUT_MS = 15_000
        private const val CLOSE_GRACE_MS = 300L
        private const val CHUNK = 16_384
        private const val MAX_SEND_BUFFER = 1_048_576

        fun validHost(host: String): Boolean {
            if (host.length !in 1..253) return false
            if (!host.matches(Regex("^[A-Za-z0-9]([A-Za-z0-9.-]*[A-Za-z0-9])?$"))) return false
            if (host.matches(Regex("^[0-9.]+$"))) return validIpv4(host)
            return true
        }

        private fun validIpv4(host: String): Boolean {
            val parts = host.split('.')
            if (parts.size != 4) return false
            return parts.all { part ->
                val value = part.toIntOrNull()
                // Each of the four parts must have one to three digits and a value from 0 to 255.
                part.isNotEmpty() && part.length <= 3 && value in 0..255
            }
        }
    }
}
