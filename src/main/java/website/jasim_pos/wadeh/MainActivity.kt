/*
 * Hosts the app's page in one WebView. onCreate turns on JavaScript, installs RustWebViewClient,
 * builds the four bridges that need lifecycle calls, and registers them and an ExternalBridge
 * under the names the page uses. It then loads a notification's route or the origin root. Later
 * taps arrive through onNewIntent and take the same route path. The bridge fields are set only in
 * onCreate, and onResume, onDestroy and the permission callback all rely on that.
 */
package website.jasim_pos.wadeh

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import java.net.URL

/**
 * The launcher: a WebView on the app's page, served through [RustWebViewClient], with the
 * JavaScript bridges registered under their names.
 */
class MainActivity : Activity() {
    private lateinit var webView: WebView
    /**
     * Kept as fields, unlike ExternalBridge, so the lifecycle and permission callbacks below can
     * reach them.
     */
    private lateinit var pushBridge: PushBridge
    private lateinit var appUpdateBridge: AppUpdateBridge
    private lateinit var bluetoothPrinterBridge: BluetoothPrinterBridge
    private lateinit var networkPrinterBridge: NetworkPrinterBridge

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = RustWebViewClient(this)
        pushBridge = PushBridge(this, webView)
        appUpdateBridge = AppUpdateBridge(this, webView)
        bluetoothPrinterBridge = BluetoothPrinterBridge(this, webView)
        networkPrinterBridge = NetworkPrinterBridge(this, webView)
        webView.addJavascriptInterface(ExternalBridge(this), "WadehExternal")
        webView.addJavascriptInterface(pushBridge, "WadehPush")
        webView.addJavascriptInterface(appUpdateBridge, "WadehUpdate")
        webView.addJavascriptInterface(bluetoothPrinterBridge, "WadehBtPrinter")
        webView.addJavascriptInterface(networkPrinterBridge, "WadehNetPrinter")
        setContentView(webView)
        // Interfaces added to a WebView appear in JavaScript only from the next page load, so all
        // of them are registered before this first load.
        webView.loadUrl(route(intent) ?: "$ORIGIN/")
    }

    /** A notification tapped while the activity is open. */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        route(intent)?.let(webView::loadUrl)
    }

    override fun onResume() {
        super.onResume()
        appUpdateBridge.onResume()
    }

    override fun onDestroy() {
        pushBridge.destroy()
        appUpdateBridge.destroy()
        bluetoothPrinterBridge.destroy()
        networkPrinterBridge.destroy()
        super.onDestroy()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the Bluetooth bridge receives permission results, and it is handed just the request
        // code, not the grant results.
        bluetoothPrinterBridge.onPermissionResult(requestCode)
    }

    /** The page a notification's tap opens: its action URL for open_route, else its URL, on the app's origin. */
    private fun route(intent: Intent?): String? {
        val extras = intent?.extras ?: return null
        // Any action type other than open_route, or none at all, falls back to the plain url
        // extra. A missing extra yields null, which onCreate turns into the origin root and
        // onNewIntent ignores.
        val target = if (extras.getString(NotifyBridge.EXTRA_ACTION_TYPE) == "open_route") {
            extras.getString(NotifyBridge.EXTRA_ACTION_URL)
        } else {
            extras.getString(NotifyBridge.EXTRA_URL)
        }
        return target?.let { URL(URL("$ORIGIN/"), it).toString() }
    }

    companion object {
        /** The origin whose requests the Rust core answers. */
        const val ORIGIN = "https://wadeh.localhost"
    }
}
