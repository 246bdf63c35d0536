package website.jasim_pos.wadeh

import java.io.IOException
import java.io.InputStream

/**
 * Presents [body] as though it were preceded by a prefix of the given length.
 * [skip] consumes that prefix first without touching [body]; reads go straight to [body].
 */
internal class SkippedPrefixInputStream(/** Length of the prefix not yet skipped */
                                        private var prefixRemaining: Long,
                                        private val body: InputStream) : InputStream() {
    override fun available(): Int {
        // The sum can exceed Int range. It then reports 0, which InputStream allows.
        val remaining = prefixRemaining + body.available()
        return if (remaining > Int.MAX_VALUE) 0 else remaining.toInt()
    }

    override fun skip(bytesToSkip: Long): Long {
        if (bytesToSkip <= 0) {
            return 0
        }

        if (prefixRemaining == 0L) {
            return body.skip(bytesToSkip)
        }

        // One call never crosses from prefix into body, so callers must loop. With prefix 100,
        // skip(150) returns 100 and the next skip goes to body.
        val skipped = minOf(bytesToSkip, minOf(prefixRemaining, Int.MAX_VALUE.toLong()))
        prefixRemaining -= skipped
        return skipped
    }

    @Throws(IOException::class)
    override fun read(): Int {
        // Reads ignore any unskipped prefix, so the prefix must be skipped before reading.
        return body.read()
    }

    @Throws(IOException::class)
    override fun read(buffer: ByteArray, offset: Int, len: Int): Int {
        return body.read(buffer, offset, len)
    }

    @Throws(IOException::class)
    override fun close() {
        body.close()
    }
}
