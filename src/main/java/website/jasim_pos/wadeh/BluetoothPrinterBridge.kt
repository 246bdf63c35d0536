package website.jasim_pos.wadeh

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView
import java.io.IOException
import java.io.OutputStream
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * Classic Bluetooth (SPP) thermal-printer bridge exposed to the WebView page.
 *
 * # Completion #
 * `print(...)` only reports whether the job could start; the result arrives
 * later as a `wadeh-bt-print` event carrying the job id. Output is drip-fed in
 * small chunks so a printer's small receive buffer is not overrun.
 */
class BluetoothPrinterBridge(
  private val activity: Activity,
  private val webView: WebView,
) {
  private val prefs = activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE)

  // Single worker: socket access is serialized, and connect()/write() block.
  private val worker: ExecutorService = Executors.newSingleThreadExecutor()

  // Open printer connection, kept across jobs. Worker-thread only.
  private var socket: BluetoothSocket? = null
  private var socketAddress: String? = null

  /** Current permission state, for the page to decide its next step. */
  @JavascriptInterface
  fun permission(): String {
    if (granted()) return "granted"
    // `default` (never asked) and `denied` (asked and refused, no rationale
    // to show any more) let the page pick different UI.
    val asked = prefs.getBoolean(KEY_ASKED, false)
    return if (asked && !activity.shouldShowRequestPermissionRationale(Manifest.permission.BLUETOOTH_CONNECT)) {
      "denied"
    } else {
      "default"
    }
  }

  /** Shows the system permission dialog; the answer arrives as an event. */
  @JavascriptInterface
  fun requestPermission() {
    if (granted()) {
      // When permission is already granted, the event is still sent, so the page always gets an
      // answer.
      emit(PERMISSION_EVENT, JSONObject.quote(permission()))
      return
    }
    // The flag is recorded before the dialog appears, so `permission()` can tell "never asked"
    // from "refused".
    prefs.edit().putBoolean(KEY_ASKED, true).apply()
    activity.runOnUiThread {
      activity.requestPermissions(arrayOf(Manifest.permission.BLUETOOTH_CONNECT), REQUEST_CODE)
    }
  }

  fun onPermissionResult(requestCode: Int) {
    // Other request codes are ignored. The event carries the permission state as re-read now, not
    // the raw grant results.
    if (requestCode == REQUEST_CODE) emit(PERMISSION_EVENT, JSONObject.quote(permission()))
  }

  /** `{supported, enabled, permission}` — one call to place the user. */
  @JavascriptInterface
  fun state(): String {
    val adapter = adapter()
    return JSONObject()
      .put("supported", adapter != null)
      .put("enabled", adapter?.isEnabled == true)
      .put("permission", permission())
      .toString()
  }

  /**
   * Paired devices, printer-class first, then by name. Synchronous because the
   * answer is local.
   */
  @JavascriptInterface
  fun devices(): String {
    val adapter = adapter() ?: return "[]"
    // Missing permission and Bluetooth being off both return the same "[]" as having no paired
    // devices.
    if (!granted() || !adapter.isEnabled) return "[]"
    val sorted = (adapter.bondedDevices ?: emptySet())
      .map { device ->
        // The major device class "imaging" marks a device as a printer.
        val klass = device.bluetoothClass
        val printer = klass != null && klass.majorDeviceClass == BluetoothClass.Device.Major.IMAGING
        Triple(device.name ?: device.address, device.address, printer)
      }
      .sortedWith(compareBy({ !it.third }, { it.first }))
    val out = JSONArray()
    for ((name, address, printer) in sorted) {
      out.put(JSONObject().put("name", name).put("address", address).put("printer", printer))
    }
    return out.toString()
  }

  /** Opens the OS Bluetooth pairing screen. */
  @JavascriptInterface
  fun openSettings() {
    activity.runOnUiThread { activity.startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS)) }
  }

  /** Asks to turn Bluetooth on. */
  @JavascriptInterface
  fun enable() {
    // Without permission, nothing happens and no event is sent.
    if (!granted()) return
    activity.runOnUiThread {
      activity.startActivity(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE))
    }
  }

  /**
   * Renders the job on a background thread and prints it. Returns "" if the job
   * started (the outcome arrives as a `wadeh-bt-print` event), or an Arabic
   * reason it could not start at all.
   */
  @JavascriptInterface
  fun print(jobId: String, address: String, base64: String, dots: Int): String {
    if (!BluetoothAdapter.checkBluetoothAddress(address)) return "عنوان الطابعة غير صالح"
    if (dots !in 8..2048) return "عرض الطباعة غير صالح"
    // Rounds the width down to a whole number of bytes, 8 dots per byte. For example, 383 becomes
    // 376 and 2047 becomes 2040. The range check above keeps the result at least 8.
    val width = dots - dots % 8

    worker.execute {
      val error = try {
        printNow(address, base64, width)
        ""
      } catch (e: Exception) {
        Log.e(TAG, "bluetooth print failed", e)
        closeSocket() // force a fresh connection on the next job
        e.message ?: e.javaClass.simpleName
      }
      emit(PRINT_EVENT, JSONObject().put("id", jobId).put("error", error).toString())
    }
    // This returns before the worker runs, so "" means only that the job was queued. Success shows
    // up as an event whose `error` is "".
    return ""
  }

  /** Closes the open connection (to a different printer, say). */
  @JavascriptInterface
  fun disconnect() {
    // This is queued behind any pending print jobs, so it closes the socket only after they
    // finish.
    worker.execute { closeSocket() }
  }

  /** Closes the connection once queued jobs finish, and ends the worker; the activity calls it on destroy. */
  fun destroy() {
    worker.execute { closeSocket() }
    worker.shutdown()
  }

  // ───────────────────── worker thread ─────────────────────

  private fun printNow(address: String, base64: String, dots: Int) {
    val adapter = adapter() ?: throw IOException("هذا الجهاز لا يدعم البلوتوث")
    if (!granted()) {
      throw IOException("اسمح للتطبيق بالاتصال بأجهزة البلوتوث من إعدادات الطابعة")
    }
    if (!adapter.isEnabled) throw IOException("البلوتوث مطفأ — شغّله ثم أعد الطباعة")

    val packets = ThermalRender.packets(activity, "btprint", base64, dots, false, ThermalRender.PORTABLE_BAND)

    // The packets are rendered once and reused on the retry. If the second attempt fails, the
    // exception reaches the catch in `print`, which closes the socket and reports the message.
    try {
      send(adapter, address, packets)
    } catch (first: IOException) {
      // A kept-open socket may have gone stale. Retry once on a fresh
      // connection before reporting.
      Log.w(TAG, "retrying with a fresh connection", first)
      closeSocket()
      send(adapter, address, packets)
    }
  }

  private fun send(adapter: BluetoothAdapter, address: String, packets: List<ByteArray>) {
    val out: OutputStream = connect(adapter, address).outputStream
    for (packet in packets) writeSlowly(out, packet)
    out.flush()
  }

  /**
   * Writes in [CHUNK]-byte slices with a short pause. The pause acts as flow
   * control so the printer's receive buffer does not overflow.
   */
  private fun writeSlowly(out: OutputStream, data: ByteArray) {
    // Each chunk is followed by a pause, the last one included. For example, 3000 bytes go out as
    // 1024, 1024 and 952, with about 36 ms of pauses in total.
    var offset = 0
    while (offset < data.size) {
      val n = minOf(CHUNK, data.size - offset)
      out.write(data, offset, n)
      out.flush()
      offset += n
      Thread.sleep(CHUNK_PAUSE_MS)
    }
  }

  private fun connect(adapter: BluetoothAdapter, address: String): BluetoothSocket {
    // The socket is reused only while it is still connected to the same address. Any other socket
    // is closed before a new one is made.
    socket?.let { s ->
      if (s.isConnected && socketAddress == address) return s
    }
    closeSocket()

    // Discovery competes with connect() for the radio; on API 31+ cancelling
    // it would need BLUETOOTH_SCAN, so it is only done below that level.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) adapter.cancelDiscovery()

    val device = adapter.getRemoteDevice(address)
    var lastError: Exception? = null
    // The standard SPP channel (Secure, then Insecure), then the hidden
    // channel 1 as a fallback.
    val attempts: List<(BluetoothDevice) -> BluetoothSocket> = listOf(
      { it.createRfcommSocketToServiceRecord(SPP) },
      { it.createInsecureRfcommSocketToServiceRecord(SPP) },
      { it.javaClass.getMethod("createRfcommSocket", Int::class.java).invoke(it, 1) as BluetoothSocket },
    )
    // Each attempt is tried in order, and the first one that connects is kept. If creating a
    // socket throws, that attempt is skipped. If connecting throws, that candidate is closed
    // before the next attempt.
    for (make in attempts) {
      val candidate = try {
        make(device)
      } catch (e: Exception) {
        lastError = e
        continue
      }
      try {
        candidate.connect()
        socket = candidate
        socketAddress = address
        return candidate
      } catch (e: Exception) {
        lastError = e
        try {
          candidate.close()
        } catch (closeError: IOException) {
        }
      }
    }
    Log.w(TAG, "connect failed", lastError)
    // This is reached only after all three attempts have failed. The last underlying error is
    // logged, not shown to the user.
    throw IOException("تعذّر الاتصال بالطابعة — تأكّد أنها مشغّلة وقريبة وغير متّصلة بجهازٍ آخر")
  }

  private fun closeSocket() {
    try {
      socket?.close()
    } catch (e: IOException) {
    }
    socket = null
    // Both fields are cleared even if close throws, so the next connect always starts fresh.
    socketAddress = null
  }

  // ───────────────────── helpers ─────────────────────

  private fun adapter(): BluetoothAdapter? =
    (activity.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter

  private fun granted(): Boolean =
    // Below API 31 the legacy BLUETOOTH / BLUETOOTH_ADMIN permissions are
    // install-time and need no runtime prompt.
    Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
      activity.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED

  private fun emit(event: String, detailJson: String) {
    // Event JSON is embedded directly — it is always produced by JSONObject,
    // so it is already escaped.
    val js = "window.dispatchEvent(new CustomEvent('$event', { detail: $detailJson }))"
    // `emit` is called from the worker thread, and evaluateJavascript must run on the UI thread.
    activity.runOnUiThread { webView.evaluateJavascript(js, null) }
  }

  companion object {
    private const val TAG = "WadehBtPrinter"
    private const val PREFS = "wadeh_bt_printer"
    private const val KEY_ASKED = "permission_asked"
    private const val PERMISSION_EVENT = "wadeh-bt-permission"
    private const val PRINT_EVENT = "wadeh-bt-print"
    private const val CHUNK = 1024
    private const val CHUNK_PAUSE_MS = 12L
    /**
     * This is public so the activity can pass its permission results to `onPermissionResult`.
     */
    const val REQUEST_CODE = 7402

    /** Serial Port Profile UUID. */
    val SPP: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
  }
}
