/*
 * End-to-end print tests. A one-page PDF is built with PDFBox and sent as base64 to the network
 * and Bluetooth printer bridges. The bytes that reach a loopback TCP server or a shadowed RFCOMM
 * socket are compared with the exact ESC/POS job. Each print call returns an empty string once
 * accepted and reports its outcome later in a script found with awaitScript, including Arabic
 * error text when the printer cannot be reached.
 */
package website.jasim_pos.wadeh

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.Context
import java.io.ByteArrayOutputStream
import java.io.PipedOutputStream
import java.net.ServerSocket
import java.util.Base64
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PrintTest {
    private val activity = launch()

    /** A 72 pt square page with a black band across it, 18 pt to 54 pt from the bottom, as base64. */
    private val pdf: String = PDDocument().use { document ->
        val page = PDPage(PDRectangle(72f, 72f)).also(document::addPage)
        // The rectangle spans y 18 to 54 on a 72 pt page, which is also 18 to 54 from the top. At
        // 64 dots the scale is 64/72, giving 18×64/72 = 16 and 54×64/72 = 48, so rows 16 to 47,
        // and each 64-dot row packs into 8 bytes.
        PDPageContentStream(document, page).use { it.addRect(0f, 18f, 72f, 36f); it.fill() }
        Base64.getEncoder().encodeToString(ByteArrayOutputStream().also(document::save).toByteArray())
    }

    /** At 64 dots the band is rows 16 to 47: one raster command of 32 black rows of 8 bytes. */
    private val band = byteArrayOf(0x1D, 0x76, 0x30, 0, 8, 0, 32, 0) + ByteArray(32 * 8) { -1 }
    private val initialise = byteArrayOf(0x1B, 0x40)
    private val feed = byteArrayOf(0x1B, 0x64, 3)

    @Test
    fun networkPrintSendsTheWholeJobAndReportsIt() {
        val printer = activity.bridge<NetworkPrinterBridge>("WadehNetPrinter")
        // A free port on loopback with a backlog of 1. soTimeout bounds accept, so a job that
        // never connects fails the test instead of hanging it.
        ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress()).use { server ->
            server.soTimeout = 20_000
            assertEquals("", printer.print("job-1", "127.0.0.1", server.localPort, pdf, 64, true))
            // readBytes reads to the end of the stream, so it returns only after the bridge closes
            // its side, which shows that the whole job was sent.
            val received = server.accept().use { it.getInputStream().readBytes() }
            // The blank rows above and below the bar are trimmed, so the job is initialise, one
            // band, the feed and, with cut true, GS V 1.
            assertArrayEquals(initialise + band + feed + byteArrayOf(0x1D, 0x56, 1), received)
        }
        assertTrue(activity.awaitScript("wadeh-net-print").contains("""{"id":"job-1","error":""}"""))

        // Binding and then closing a server leaves a port with no listener, so the connection is
        // refused and the message names both host and port.
        val closedPort = ServerSocket(0).use { it.localPort }
        assertEquals("", printer.print("job-2", "127.0.0.1", closedPort, pdf, 64, false))
        assertTrue(activity.awaitScript("job-2").contains("الطابعة على 127.0.0.1 رفضت الاتصال — تأكّد من المنفذ ($closedPort)"))
    }

    @Test
    fun networkPrintRefusesBadHostPortAndWidth() {
        val printer = activity.bridge<NetworkPrinterBridge>("WadehNetPrinter")
        assertEquals("عنوان الطابعة غير صالح", printer.print("1", "300.1.1.1", 9100, pdf, 64, true))
        assertEquals("عنوان الطابعة غير صالح", printer.print("1", "bad host", 9100, pdf, 64, true))
        assertEquals("منفذ الطابعة غير صالح", printer.print("1", "printer.local", 65536, pdf, 64, true))
        assertEquals("عرض الطباعة غير صالح", printer.print("1", "printer.local", 9100, pdf, 4, true))
    }

    @Test
    fun bluetoothPrintWritesTheJobToThePairedPrinter() {
        val address = "00:11:22:33:AA:BB"
        shadowOf(activity.application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = (activity.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        val device = adapter.getRemoteDevice(address)
        shadowOf(adapter).setBondedDevices(setOf(device))
        shadowOf(adapter).setEnabled(true)
        val written = ByteArrayOutputStream()
        // The test relies on the bridge getting this socket for the SPP UUID. The socket's output
        // stream is replaced so the written bytes can be collected.
        val socket = device.createRfcommSocketToServiceRecord(BluetoothPrinterBridge.SPP)
        // PipedOutputStream is subclassed only to fit the shadow's setter. Both write methods go
        // to the in-memory buffer, so no pipe reader is needed.
        shadowOf(socket).setOutputStream(object : PipedOutputStream() {
            override fun write(b: Int) = written.write(b)
            override fun write(b: ByteArray, off: Int, len: Int) = written.write(b, off, len)
        })
        val printer = activity.bridge<BluetoothPrinterBridge>("WadehBtPrinter")

        assertEquals("", printer.print("bt-1", address, pdf, 64))
        assertTrue(activity.awaitScript("bt-1").contains("""{"id":"bt-1","error":""}"""))
        // The Bluetooth print call takes no cut flag, and the job ends with the feed.
        assertArrayEquals(initialise + band + feed, written.toByteArray())
        // The connection is still open after the job has been written.
        assertTrue(socket.isConnected)

        printer.disconnect()
        // The socket may close only after disconnect returns, so the test polls for up to five
        // seconds.
        val deadline = System.currentTimeMillis() + 5_000
        while (socket.isConnected && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertFalse(socket.isConnected)

        // With the adapter off, the failure comes back as an Arabic message in the script for
        // bt-2.
        shadowOf(adapter).setEnabled(false)
        printer.print("bt-2", address, pdf, 64)
        assertTrue(activity.awaitScript("bt-2").contains("البلوتوث مطفأ — شغّله ثم أعد الطباعة"))
    }
}
