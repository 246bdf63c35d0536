/*
 * Robolectric tests of the push, update and Bluetooth printer bridges, reached the way the page
 * reaches them, by name on MainActivity's WebView. Each test calls bridge methods directly and
 * checks one of three things: the returned value, the activity the bridge started, or the script
 * the bridge evaluated in the WebView. Results that come back later are waited for with
 * awaitScript, which matches a substring of the last script.
 */
package website.jasim_pos.wadeh

import android.Manifest
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BridgeJobsTest {
    /**
     * JUnit creates one instance per test method, so each test gets a freshly launched activity.
     */
    private val activity = launch()

    @Test
    fun pushTokenIsCachedAnnouncedAndDeleted() {
        val push = activity.bridge<PushBridge>("WadehPush")
        // Before any token arrives, getToken returns the empty string, not null.
        assertFalse(push.isAvailable())
        assertEquals("", push.getToken())

        // The messaging service, not the bridge, receives the new token. The test checks that the
        // bridge both dispatches the wadeh:fcm-token event to the page and caches the token for
        // getToken.
        Robolectric.buildService(WadehMessagingService::class.java).create().get().onNewToken("token-42")
        assertEquals("""window.dispatchEvent(new CustomEvent('wadeh:fcm-token', { detail: "token-42" }))""",
            activity.awaitScript("token-42"))
        assertEquals("token-42", push.getToken())

        // deleteToken clears the cached value at once, so the next read is empty again.
        push.deleteToken()
        assertEquals("", push.getToken())
    }

    @Test
    fun updateOutsidePlayOpensOnlyWebDownloadUrls() {
        val update = activity.bridge<AppUpdateBridge>("WadehUpdate")
        assertFalse(update.supportsPlayInAppUpdate())
        assertTrue(update.openDownloadUrl("https://example.com/wadeh.apk"))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://example.com/wadeh.apk", started.dataString)

        // A file: URL is refused with false and starts nothing, which the null nextStartedActivity
        // confirms.
        assertFalse(update.openDownloadUrl("file:///sdcard/wadeh.apk"))
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun bluetoothPermissionFollowsItsRules() {
        val printer = activity.bridge<BluetoothPrinterBridge>("WadehBtPrinter")
        // With the permission neither granted nor refused, permission() reports default, and
        // enable() starts no activity.
        assertEquals("default", printer.permission())
        printer.enable()
        assertNull(shadowOf(activity).nextStartedActivity)

        printer.requestPermission()
        assertEquals(Manifest.permission.BLUETOOTH_CONNECT, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        // The result goes through the activity by request code, and the bridge then posts a
        // wadeh-bt-permission script whose state is denied.
        activity.onRequestPermissionsResult(BluetoothPrinterBridge.REQUEST_CODE,
            arrayOf(Manifest.permission.BLUETOOTH_CONNECT), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertTrue(activity.awaitScript("wadeh-bt-permission").contains("\"denied\""))
        // Once the system would show a rationale, permission() reports default again rather than
        // denied.
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.BLUETOOTH_CONNECT, true)
        assertEquals("default", printer.permission())

        // After the grant, requestPermission reports granted without any
        // onRequestPermissionsResult call being made here.
        shadowOf(activity.application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        printer.requestPermission()
        assertTrue(activity.awaitScript("wadeh-bt-permission").contains("\"granted\""))
    }

    @Test
    fun bluetoothStateAndPairedDevicesPrintersFirst() {
        shadowOf(activity.application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = (activity.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        // Builds a device from the shadowed adapter with a given name and major device class.
        fun paired(address: String, name: String, major: Int) = adapter.getRemoteDevice(address).also {
            shadowOf(it).setName(name)
            shadowOf(it).setBluetoothClass(BluetoothClass(major))
        }
        // Three bonded devices: one audio and two imaging. The expected order puts the two imaging
        // devices first, flagged as printers, with Counter before Zebra, and the headset last.
        shadowOf(adapter).setBondedDevices(setOf(
            paired("00:00:00:00:00:01", "Headset", BluetoothClass.Device.Major.AUDIO_VIDEO),
            paired("00:00:00:00:00:02", "Zebra", BluetoothClass.Device.Major.IMAGING),
            paired("00:00:00:00:00:03", "Counter", BluetoothClass.Device.Major.IMAGING),
        ))
        shadowOf(adapter).setEnabled(true)
        val printer = activity.bridge<BluetoothPrinterBridge>("WadehBtPrinter")

        val state = JSONObject(printer.state())
        assertTrue(state.getBoolean("supported") && state.getBoolean("enabled"))
        assertEquals("granted", state.getString("permission"))
        val devices = JSONArray(printer.devices())
        assertEquals(listOf("Counter" to true, "Zebra" to true, "Headset" to false),
            (0 until devices.length()).map { devices.getJSONObject(it).let { d -> d.getString("name") to d.getBoolean("printer") } })

        printer.enable()
        // With the permission granted, enable() asks the system to turn the adapter on through the
        // REQUEST_ENABLE action.
        assertEquals("android.bluetooth.adapter.action.REQUEST_ENABLE", shadowOf(activity).nextStartedActivity.action)
    }
}
