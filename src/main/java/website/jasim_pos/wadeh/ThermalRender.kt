package website.jasim_pos.wadeh

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import android.util.Base64
import java.io.File
import java.io.IOException
import kotlin.math.ceil
import kotlin.math.min

/**
 * Renders a PDF job to ESC/POS raster packets: pages are print-scaled into
 * horizontal strips and streamed row-by-row through the dither, so memory
 * stays bounded by one strip however tall the receipt is.
 */
object ThermalRender {

    /** Band height for portable printers (see [EscPosRaster.job]). */
    const val PORTABLE_BAND = 96

    /** Band height for desktop printers (see [EscPosRaster.job]). */
    const val DESKTOP_BAND = 512

    /** Height in rows of each rendered strip. */
    private const val SLICE = 512

    /**
     * Decodes the base64 PDF into `job.pdf` under the given cache subdirectory,
     * rasterizes it at [dots] (rounded down to a multiple of 8) and returns the packets.
     */
    @Throws(IOException::class)
    fun packets(context: Context, cacheDir: String, base64: String, dots: Int, cut: Boolean, band: Int): List<ByteArray> {
        // Each raster byte holds 8 dots, so the width is truncated, e.g. 575 becomes 568.
        val width = dots - dots % 8
        val dir = File(context.cacheDir, cacheDir).apply { mkdirs() }
        val pdf = File(dir, "job.pdf")
        pdf.outputStream().use { it.write(Base64.decode(base64, Base64.DEFAULT)) }
        try {
            val rows = ArrayList<ByteArray>()
            rasterize(pdf, width) { rows.add(it) }
            return EscPosRaster.job(rows, band, cut)
        } finally {
            // The temporary PDF is removed even when rendering or packing throws.
            pdf.delete()
        }
    }

    @Throws(IOException::class)
    private fun rasterize(file: File, widthDots: Int, onRow: (ByteArray) -> Unit) {
        ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY).use { pfd ->
            PdfRenderer(pfd).closing { renderer ->
                for (index in 0 until renderer.pageCount) {
                    renderer.openPage(index).closing { page ->
                        val scale = widthDots.toFloat() / page.width
                        // Scaling fits the page width to the dots. A 612x792 page at 576 dots
                        // gives scale 0.941 and 746 rows, which is strips of 512 and 234.
                        val totalHeight = ceil(page.height * scale).toInt()
                        // A fresh dither per page means error diffusion doesn't carry across page
                        // boundaries.
                        val dither = EscPosRaster.Dither(widthDots)
                        val bitmap = Bitmap.createBitmap(widthDots, SLICE, Bitmap.Config.ARGB_8888)
                        val pixels = IntArray(widthDots * SLICE)
                        var offset = 0
                        while (offset < totalHeight) {
                            val rows = min(SLICE, totalHeight - offset)
                            // One bitmap is reused for every strip. Erasing to opaque white stops
                            // the previous strip showing through and makes blank areas read as
                            // paper.
                            bitmap.eraseColor(0xFFFFFFFF.toInt())
                            val matrix = Matrix().apply {
                                setScale(scale, scale)
                                // The negative offset shifts the page up, so the bitmap holds rows
                                // offset..offset+SLICE.
                                postTranslate(0f, -offset.toFloat())
                            }
                            page.render(bitmap, null, matrix, PdfRenderer.Page.RENDER_MODE_FOR_PRINT)
                            // Only the valid rows are copied. On the last strip the rest of the
                            // buffer holds stale pixels that are never packed.
                            bitmap.getPixels(pixels, 0, widthDots, 0, 0, widthDots, rows)
                            for (row in 0 until rows) {
                                onRow(EscPosRaster.pack(dither, pixels, widthDots, row))
                            }
                            offset += rows
                        }
                        bitmap.recycle()
                    }
                }
            }
        }
    }

    /**
     * This closes the page even when the block throws. PdfRenderer allows only one open page at a
     * time.
     */
    private inline fun <T> PdfRenderer.Page.closing(block: (PdfRenderer.Page) -> T): T =
        try {
            block(this)
        } finally {
            close()
        }

    private inline fun <T> PdfRenderer.closing(block: (PdfRenderer) -> T): T =
        try {
            block(this)
        } finally {
            close()
        }
}
