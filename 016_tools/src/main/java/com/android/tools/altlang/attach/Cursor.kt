package com.android.tools.altlang.attach

import com.android.tools.altlang.attach.device.AsyncByteSource

/**
 * A position-tracking reader layered on an [AsyncByteSource].
 *
 * Wraps a [AsyncByteSource] and tracks a read position with size accounting. Reads are suspending,
 * matching the underlying IO.
 */
internal class Cursor(val source: AsyncByteSource) {

    /** Current read position. Always in `[0, size()]`. */
    var pos: Long = 0
        private set

    /** Total bytes available in the source. */
    fun size(): Long = source.size()

    /** Bytes from [pos] to [size]. */
    fun remaining(): Long = size() - pos

    /**
     * Move the cursor to [newPos]. Throws if outside `[0, size]`.
     */
    fun seek(newPos: Long) {
        require(newPos in 0..size()) { "seek out of bounds: $newPos (size=${size()})" }
        pos = newPos
    }

    /**
     * Advance the cursor by [n] bytes without requiring them to be loaded.
     */
    fun skip(n: Int) {
        require(n >= 0) { "skip must be >= 0" }
        // Going through seek means skipping past the end throws IllegalArgumentException, not
        // IllegalStateException.
        seek(pos + n)
    }

    /**
     * Returns true if the data at the current cursor position starts with the ELF magic bytes
     * `\x7f E L F`. Advances the cursor by 4 bytes when at least 4 bytes remain.
     */
    suspend fun hasElfMagic(): Boolean {
        // When fewer than 4 bytes remain, pos is left unchanged. On a mismatch it still advances.
        if (remaining() < 4) return false
        val bytes = readBytes(4)
        return bytes[0].toInt() == 0x7f &&
            bytes[1].toInt() == 'E'.code &&
            bytes[2].toInt() == 'L'.code &&
            bytes[3].toInt() == 'F'.code
    }

    /** Read exactly [n] bytes at the cursor. Throws IllegalStateException if past end. */
    suspend fun readBytes(n: Int): ByteArray {
        require(n >= 0) { "readBytes length must be >= 0" }
        check(pos + n <= size()) {
            "readBytes($n) past end: pos=$pos size=${size()}"
        }
        val out = source.read(pos, n) ?: error("No bytes at offset=$pos")
        // The source may return fewer bytes than requested. pos moves only after this check, so a
        // short read leaves the cursor where it was.
        check(out.size == n) {
            "Short read: wanted=$n got=${out.size} at offset=${pos}"
        }
        pos += n.toLong()
        return out
    }

    // ---- Unsigned reads (little-endian) ----

    suspend fun readU8(): Int = readBytes(1)[0].toInt() and 0xff

    fun skipU16() = skip(2)

    suspend fun readU16(): UShort {
        val b = readBytes(2)
        // Masking stops sign extension. Without it, byte 0xFF would become -1.
        val v = (b[0].toInt() and 0xff) or
            ((b[1].toInt() and 0xff) shl 8)
        return v.toUShort()
    }

    fun skipU32() = skip(4)

    suspend fun readU32(): UInt {
        val b = readBytes(4)
        val v = (b[0].toInt() and 0xff) or
            ((b[1].toInt() and 0xff) shl 8) or
            ((b[2].toInt() and 0xff) shl 16) or
            ((b[3].toInt() and 0xff) shl 24)
        // A high byte of 0x80 or above makes v negative. toUInt keeps the bit pattern, so bytes 00
        // 00 00 80 give 0x80000000.
        return v.toUInt()
    }

    fun skipU64() = skip(8)

    suspend fun readU64(): ULong {
        // Low half first, then high half. For example, bytes 01 00 00 00 02 00 00 00 give
        // 0x0000000200000001.
        val lo = readU32().toLong() and 0xffffffffL
        val hi = readU32().toLong() and 0xffffffffL
        return (lo or (hi shl 32)).toULong()
    }

}
