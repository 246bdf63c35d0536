/*
 * Unit tests of EscPosRaster.job, which turns rows of packed one-bit pixels into separate ESC/POS
 * commands: an initialise, raster bands, a feed and an optional cut, and which rejects band sizes
 * out of range.
 */
package website.jasim_pos.wadeh

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class EscPosRasterTest {
    private val blank = byteArrayOf(0, 0)

    @Test
    fun jobTrimsBlankEndsAndFramesBandsWithInitialiseFeedAndCut() {
        // Five rows of two bytes each. The blank first and last rows are trimmed, leaving three
        // rows, which a band size of 2 splits into bands of 2 and 1.
        val rows = listOf(blank, byteArrayOf(-1, 0), byteArrayOf(1, -128), byteArrayOf(16, 0), blank)
        val job = EscPosRaster.job(rows, 2, cut = false)
        assertEquals(4, job.size)
        assertArrayEquals(byteArrayOf(0x1B, 0x40), job[0])
        // GS v 0 in mode 0, then the width in bytes and the height in rows, each as low byte then
        // high byte, followed by the row data.
        assertArrayEquals(byteArrayOf(0x1D, 0x76, 0x30, 0, 2, 0, 2, 0, -1, 0, 1, -128), job[1])
        assertArrayEquals(byteArrayOf(0x1D, 0x76, 0x30, 0, 2, 0, 1, 0, 16, 0), job[2])
        // ESC d 3 feeds three lines after the last band. With cut set, GS V 1 follows as a fifth
        // command.
        assertArrayEquals(byteArrayOf(0x1B, 0x64, 3), job[3])

        val cut = EscPosRaster.job(rows, 2, cut = true)
        assertEquals(5, cut.size)
        assertArrayEquals(byteArrayOf(0x1D, 0x56, 1), cut[4])
    }

    @Test
    fun bandOutsideItsRangeIsRefused() {
        // The band size must lie between 1 and MAX_BAND. The values just outside each end throw
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { EscPosRaster.job(listOf(blank), 0, false) }
        assertThrows(IllegalArgumentException::class.java) { EscPosRaster.job(listOf(blank), EscPosRaster.MAX_BAND + 1, false) }
    }
}
