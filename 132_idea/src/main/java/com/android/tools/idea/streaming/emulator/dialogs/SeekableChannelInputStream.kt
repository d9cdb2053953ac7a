/*
 * Adapts a SeekableByteChannel to InputStream, reading from wherever the channel is positioned and
 * moving that position as bytes are read or skipped.
 */
package com.android.tools.idea.streaming.emulator.dialogs

import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.channels.SeekableByteChannel

/** Reads [channel] from its current position on; closing the stream closes the channel. */
internal class SeekableChannelInputStream(private val channel: SeekableByteChannel) : InputStream() {
  private val single = ByteBuffer.allocate(1)

  override fun read(): Int {
    single.clear()
    // A read of 0 or fewer bytes counts as end of stream; the mask maps the byte to 0..255, so
    // 0xFF reads as 255, not -1.
    return if (channel.read(single) <= 0) -1 else single.get(0).toInt() and 0xff
  }

  override fun read(b: ByteArray, off: Int, len: Int): Int {
    if (len == 0) return 0
    val count = channel.read(ByteBuffer.wrap(b, off, len))
    return if (count <= 0) -1 else count
  }

  override fun skip(n: Long): Long {
    if (n <= 0) return 0
    // Skipping stops at the end, and a position past the end skips 0.
    val skipped = minOf(n, channel.size() - channel.position()).coerceAtLeast(0)
    channel.position(channel.position() + skipped)
    return skipped
  }

  override fun close() = channel.close()
}
