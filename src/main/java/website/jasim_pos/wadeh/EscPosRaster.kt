package website.jasim_pos.wadeh

/**
 * ESC/POS raster encoding: ARGB pixels are Floyd–Steinberg dithered by hand
 * into packed 1-bit rows, which are wrapped as GS v 0 raster commands.
 */
object EscPosRaster {
    /** Largest number of rows put into one raster command. */
    const val MAX_BAND = 2047

    private const val FEED_LINES: Byte = 3

    // Luminance at or below BLACK_AT maps to black, at or above WHITE_AT to white.
    private const val BLACK_AT = 70f
    private const val WHITE_AT = 215f

    /**
     * Stateful Floyd–Steinberg dither for one image printed top to bottom;
     * feed rows in order. Two rolling error buffers carry the error of the
     * current row into the next one.
     */
    class Dither(private val width: Int) {
        private var current = FloatArray(width + 2)
        private var next = FloatArray(width + 2)
        private val black = BooleanArray(width)

        fun row(pixels: IntArray, offset: Int): BooleanArray {
            for (x in 0 until width) {
                val c = pixels[offset + x]
                val luminance = ((c shr 16) and 0xFF) * 0.299f +
                    ((c shr 8) and 0xFF) * 0.587f +
                    (c and 0xFF) * 0.114f
                // Stretch BLACK_AT..WHITE_AT to the full 0..255 range, then add the carried error.
                val adjusted = ((luminance - BLACK_AT) * 255f
                    / (WHITE_AT - BLACK_AT))
                    .coerceIn(0f, 255f) + current[x + 1]
                val blk = adjusted < 128f
                black[x] = blk
                val err = adjusted - if (blk) 0f else 255f
                current[x + 2] += err * 7f / 16f
                next[x] += err * 3f / 16f
                next[x + 1] += err * 5f / 16f
                next[x + 2] += err * 1f / 16f
            }
            current.fill(0f)
            val recycled = current
            current = next
            next = recycled
            return black
        }
    }

    /**
     * One row of raster bits (dots / 8 bytes), most significant bit first,
     * 1 = black.
     */
    fun pack(dither: Dither, pixels: IntArray, dots: Int, row: Int): ByteArray {
        val bytes = ByteArray(dots / 8)
        val black = dither.row(pixels, row * dots)
        for (x in 0 until dots) {
            if (black[x]) {
                bytes[x ushr 3] = (bytes[x ushr 3].toInt() or (0x80 ushr (x and 7))).toByte()
            }
        }
        return bytes
    }

    /**
     * One GS v 0 raster command covering [from, to) of the packed rows:
     * an 8-byte header followed by the row data.
     */
    fun raster(rows: List<ByteArray>, from: Int, to: Int): ByteArray {
        val lineSize = rows[from].size
        val out = ByteArray(8 + lineSize * (to - from))
        out[0] = 0x1D // GS
        out[1] = 0x76; out[2] = 0x30; out[3] = 0 // v 0, normal mode
        out[4] = (lineSize and 0xFF).toByte(); out[5] = (lineSize shr 8).toByte()
        out[6] = ((to - from) and 0xFF).toByte(); out[7] = ((to - from) shr 8).toByte()
        for (i in from until to) {
            System.arraycopy(rows[i], 0, out, 8 + (i - from) * lineSize, lineSize)
        }
        return out
    }

    /** Dithers and packs [rows] rows starting at [firstRow] into a single raster command. */
    fun command(dither: Dither, pixels: IntArray, dots: Int, firstRow: Int, rows: Int): ByteArray {
        val packed = ArrayList<ByteArray>(rows)
        for (i in 0 until rows) {
            packed.add(pack(dither, pixels, dots, firstRow + i))
        }
        return raster(packed, 0, rows)
    }

    /**
     * A whole print job as a sequence of commands: blank rows at both ends
     * are dropped and the rest is split into raster commands of at most
     * [band] rows each.
     */
    fun job(rows: List<ByteArray>, band: Int, cut: Boolean): List<ByteArray> {
        require(band in 1..MAX_BAND) { "band $band" }
        var from = 0
        var to = rows.size
        while (from < to && rows[from].all { it == 0.toByte() }) from++
        while (to > from && rows[to - 1].all { it == 0.toByte() }) to--
        val commands = mutableListOf<ByteArray>()
        commands.add(byteArrayOf(0x1B, 0x40)) // ESC @: initialise
        while (from < to) {
            val end = minOf(from + band, to)
            commands.add(raster(rows, from, end))
            from = end
        }
        commands.add(byteArrayOf(0x1B, 0x64, FEED_LINES)) // ESC d n: print and feed
        if (cut) {
            commands.add(byteArrayOf(0x1D, 0x56, 0x01)) // GS V 1: partial cut
        }
        return commands
    }

    fun isBlank(row: ByteArray): Boolean = row.all { it == 0.toByte() }
}
