package util.text

import java.io.EOFException

import kotlin.math.min
import okio.Buffer

// Looks at up to 16 code points of the first 64 bytes for control characters.
internal fun Buffer.isPrintable(): Boolean {

    try {
        val prefix = Buffer()
        // Copies at most 64 bytes and leaves the receiver unread.
        this.copyTo(prefix, 0, min(size, 64))
        repeat(16) {
            if (prefix.exhausted()) return true
            val codePoint = prefix.readUtf8CodePoint()
            // Tab and newline are control characters but also whitespace, so they pass. An empty
            // buffer returns true.
            if (Character.isISOControl(codePoint) && !Character.isWhitespace(codePoint)) {
                return false
            }
        }
        return true
    } catch (e: EOFException) {
        return false // Truncated UTF-8 sequence. Assume the content is not printable text.
    }
}
