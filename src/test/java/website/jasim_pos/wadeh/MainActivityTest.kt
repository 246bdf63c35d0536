/*
 * Checks MainActivity's start-up wiring: the first load goes to the origin root, JavaScript is on,
 * and the client is RustWebViewClient. One cheap call per bridge shows that each of the five names
 * reaches a bridge of the expected type.
 */
package website.jasim_pos.wadeh

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startsOnTheStartPageWithEachBridgeUnderItsName() {
        val activity = launch()
        val web = shadowOf(activity.webView)
        assertEquals("https://wadeh.localhost/", web.lastLoadedUrl)
        assertTrue(activity.webView.settings.javaScriptEnabled)
        assertTrue(web.webViewClient is RustWebViewClient)

        assertEquals("نوع رابط غير مدعوم: ftp", activity.bridge<ExternalBridge>("WadehExternal").open("ftp://x"))
        assertFalse(activity.bridge<PushBridge>("WadehPush").isAvailable())
        assertFalse(activity.bridge<AppUpdateBridge>("WadehUpdate").supportsPlayInAppUpdate())
        assertEquals("default", activity.bridge<BluetoothPrinterBridge>("WadehBtPrinter").permission())
        // Port 0 is rejected with the invalid-port message even though the document is empty.
        assertEquals("منفذ الطابعة غير صالح",
            activity.bridge<NetworkPrinterBridge>("WadehNetPrinter").print("1", "printer.local", 0, "", 576, false))
    }
}
