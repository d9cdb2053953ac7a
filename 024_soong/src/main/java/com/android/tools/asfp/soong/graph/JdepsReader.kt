/*
 * Parses a jdeps JSON object of named entries, either whole from a stream or from a file split
 * into byte slices that are decoded in parallel. Cuts fall just after top-level entry endings
 * found by scanning. Each slice is wrapped in braces so it parses as its own object, and the
 * results merge in slice order.
 */
package com.android.tools.asfp.soong.graph

import com.android.tools.asfp.soong.PARALLELISM
import com.android.tools.asfp.soong.parallelMap
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.Path
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

private val JSON = Json { ignoreUnknownKeys = true }
private val ENTRIES = MapSerializer(String.serializer(), JdepsEntry.serializer())

fun readJdeps(jdeps: Path): Map<String, JdepsEntry> = FileChannel.open(jdeps).use { channel ->
  val size = channel.size()
  // Four slices per unit of parallelism; e.g. size 1000 with 8 parts starts the first search at
  // byte 125.
  val parts = PARALLELISM * 4

  val cuts = mutableListOf<Long>()
  for (k in 1 until parts) {
    // advance any boundary that falls on/inside the last found "\n\t}," so slices stay disjoint.
    val from = maxOf(size * k / parts, cuts.lastOrNull()?.inc() ?: -1L)
    cuts += nextEntryEnd(channel, from) ?: break // no boundaries left -> fewer (<parts) slices
  }
  // Each cut is the comma's offset, so the previous slice ends just before it and the next starts
  // just after it.
  val starts = listOf(0L) + cuts.map { it + 1 }
  val ends = cuts + size
  val entries = LinkedHashMap<String, JdepsEntry>(65536)
  try {
    starts.indices.toList().parallelMap(1) { readJdeps(channel, starts, ends, cuts, it) }
      .forEach(entries::putAll)
    entries
  } catch (e: SerializationException) {
    throw JdepsUnreadableException(jdeps, e)
  }
}

/**
 * Read the jdeps JSON given as an [InputStream].
 */
fun readJdeps(input: InputStream): Map<String, JdepsEntry> =
  JSON.decodeFromString(ENTRIES, input.readBytes().decodeToString())

private fun nextEntryEnd(channel: FileChannel, from: Long): Long? {
  val window = ByteBuffer.allocate(65536)
  var position = from
  while (true) {
    window.clear()
    val read = channel.read(window, position)
    // Fewer than four bytes cannot hold the marker, so no cuts remain.
    if (read < 4) return null
    // ISO-8859-1 maps each byte to one char, so string indexes equal byte offsets.
    val text = String(window.array(), 0, read, Charsets.ISO_8859_1)
    val i = text.indexOf(ENTRY_END)
    if (i >= 0) return position + i + ENTRY_END.length - 1
    // Windows overlap by three bytes so a marker split across two reads is still found.
    position += read - ENTRY_END.length + 1
  }
}

private const val ENTRY_END = "\n\t},"

private fun readText(channel: FileChannel, start: Long, end: Long): String {
  val buf = ByteBuffer.allocate(Math.toIntExact(end - start))
  while (buf.hasRemaining() && channel.read(buf, start + buf.position()) >= 0) {
    // keep reading until the slice is filled
  }
  return String(buf.array(), 0, buf.position(), Charsets.UTF_8)
}

private fun readJdeps(
  channel: FileChannel,
  starts: List<Long>,
  ends: List<Long>,
  cuts: List<Long>,
  i: Int,
): Map<String, JdepsEntry> {
  val slice = readText(channel, starts[i], ends[i])
  // Inner slices lack the outer braces, so '{' is added unless the slice is first and '}' unless
  // it is last.
  return JSON.decodeFromString(ENTRIES, (if (i > 0) "{" else "") + slice + (if (i < cuts.size) "}" else ""))
}
