package com.android.altlang.dap.adapterkit.image

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Reads an ELF image's identity (GNU build ids from its notes, SONAME and needed libraries from its dynamic section) from
 * the bytes at hand: a whole file, or the leading bytes of a mapping; what lies past them is skipped.
 */
object ElfIdentityReader {
  private const val PT_LOAD = 1
  private const val PT_DYNAMIC = 2
  private const val PT_NOTE = 4
  private const val SHT_NOTE = 7
  private const val NT_GNU_BUILD_ID = 3
  private const val DT_NEEDED = 1L
  private const val DT_STRTAB = 5L
  private const val DT_SONAME = 14L

  private class Elf(val bytes: ByteArray) {
    val is64 = bytes[4] == 2.toByte()
    val buf: ByteBuffer = ByteBuffer.wrap(bytes).order(if (bytes[5] == 2.toByte()) ByteOrder.BIG_ENDIAN else ByteOrder.LITTLE_ENDIAN)

    fun word(at: Long, size: Int): Long? =
      if (at < 0 || at + size > bytes.size) null
      else if (size == 8) buf.getLong(at.toInt()) else if (size == 4) buf.getInt(at.toInt()).toLong() and 0xffffffffL
      else buf.getShort(at.toInt()).toLong() and 0xffff

    fun addr(at: Long) = word(at, if (is64) 8 else 4)

    /** Program headers as (type, offset, vaddr, filesz). */
    fun programHeaders(): List<LongArray> {
      val phoff = addr(if (is64) 0x20 else 0x1c) ?: return emptyList()
      val phentsize = word(if (is64) 0x36 else 0x2a, 2) ?: return emptyList()
      val phnum = word(if (is64) 0x38 else 0x2c, 2) ?: return emptyList()
      return (0 until phnum).mapNotNull { i ->
        val at = phoff + i * phentsize
        val type = word(at, 4) ?: return@mapNotNull null
        if (is64) longArrayOf(type, addr(at + 8) ?: 0, addr(at + 16) ?: 0, addr(at + 32) ?: 0)
        else longArrayOf(type, addr(at + 4) ?: 0, addr(at + 8) ?: 0, addr(at + 16) ?: 0)
      }
    }

    /** Section headers as (type, offset, size). */
    fun noteSections(): List<LongArray> {
      val shoff = addr(if (is64) 0x28 else 0x20) ?: return emptyList()
      val shentsize = word(if (is64) 0x3a else 0x2e, 2) ?: return emptyList()
      val shnum = word(if (is64) 0x3c else 0x30, 2) ?: return emptyList()
      if (shoff == 0L) return emptyList()
      return (0 until shnum).mapNotNull { i ->
        val at = shoff + i * shentsize
        if (word(at + 4, 4) != SHT_NOTE.toLong()) return@mapNotNull null
        if (is64) longArrayOf(SHT_NOTE.toLong(), addr(at + 24) ?: 0, addr(at + 32) ?: 0)
        else longArrayOf(SHT_NOTE.toLong(), addr(at + 16) ?: 0, addr(at + 20) ?: 0)
      }
    }

    fun buildIds(offset: Long, size: Long, into: MutableSet<String>) {
      var at = offset
      while (at + 12 <= offset + size) {
        val namesz = word(at, 4) ?: return
        val descsz = word(at + 4, 4) ?: return
        val type = word(at + 8, 4) ?: return
        val name = at + 12
        val desc = name + ((namesz + 3) and 3L.inv())
        if (desc + descsz > bytes.size) return
        if (type == NT_GNU_BUILD_ID.toLong() && namesz == 4L && String(bytes, name.toInt(), 3) == "GNU") {
          into.add(bytes.copyOfRange(desc.toInt(), (desc + descsz).toInt()).joinToString("") { "%02x".format(it) })
        }
        at = desc + ((descsz + 3) and 3L.inv())
      }
    }

    /** The dynamic entries (tag, value) of [dynamic], read at its start. */
    fun dynamicEntries(dynamic: ByteArray): List<Pair<Long, Long>> {
      val entry = if (is64) 16 else 8
      val d = ByteBuffer.wrap(dynamic).order(buf.order())
      return (0 until dynamic.size / entry).map { i ->
        if (is64) d.getLong(i * entry) to d.getLong(i * entry + 8)
        else (d.getInt(i * entry).toLong() to (d.getInt(i * entry + 4).toLong() and 0xffffffffL))
      }.takeWhile { it.first != 0L }
    }

    /** File offset of virtual address [vaddr], through the PT_LOAD segments. */
    fun fileOffset(vaddr: Long): Long? =
      programHeaders().firstOrNull { it[0] == PT_LOAD.toLong() && vaddr >= it[2] && vaddr < it[2] + it[3] }?.let { vaddr - it[2] + it[1] }

    fun cString(at: Long): String? {
      if (at < 0 || at >= bytes.size) return null
      val end = (at.toInt() until bytes.size).firstOrNull { bytes[it] == 0.toByte() } ?: return null
      return String(bytes, at.toInt(), end - at.toInt())
    }
  }

  private fun isElf(bytes: ByteArray) =
    bytes.size >= 0x34 && bytes[0] == 0x7f.toByte() && bytes[1] == 'E'.code.toByte() && bytes[2] == 'L'.code.toByte() &&
      bytes[3] == 'F'.code.toByte()

  /** Null when [bytes] do not start with an ELF header. */
  fun read(bytes: ByteArray): NativeImageIdentity? {
    if (!isElf(bytes)) return null
    val elf = Elf(bytes)
    val ids = linkedSetOf<String>()
    val phdrs = elf.programHeaders()
    phdrs.filter { it[0] == PT_NOTE.toLong() }.forEach { elf.buildIds(it[1], it[3], ids) }
    if (ids.isEmpty()) elf.noteSections().forEach { elf.buildIds(it[1], it[2], ids) }
    val dynamic = phdrs.firstOrNull { it[0] == PT_DYNAMIC.toLong() }?.takeIf { it[1] >= 0 && it[1] < bytes.size }?.let { dyn ->
      elf.dynamicEntries(bytes.copyOfRange(dyn[1].toInt(), minOf(bytes.size.toLong(), dyn[1] + dyn[3]).toInt()))
    }.orEmpty()
    val strings = dynamic.firstOrNull { it.first == DT_STRTAB }?.second?.let { elf.fileOffset(it) }
    fun string(tag: Long) = dynamic.filter { it.first == tag }.mapNotNull { entry -> strings?.let { elf.cString(it + entry.second) } }
    return NativeImageIdentity(ids.toList(), string(DT_SONAME).firstOrNull(), elf.is64, string(DT_NEEDED))
  }

  /**
   * The SONAME of the image mapped at [startAddress], whose leading [bytes] are at hand, read through
   * [readMemory] (address, length) from the process: its dynamic section, then the name in its string table.
   */
  suspend fun sonameFromProcess(readMemory: suspend (ULong, Int) -> ByteArray?, bytes: ByteArray, startAddress: ULong): String? {
    if (!isElf(bytes)) return null
    val elf = Elf(bytes)
    val phdrs = elf.programHeaders()
    val firstLoad = phdrs.firstOrNull { it[0] == PT_LOAD.toLong() } ?: return null
    val base = startAddress.toLong() - firstLoad[2]
    val dyn = phdrs.firstOrNull { it[0] == PT_DYNAMIC.toLong() } ?: return null
    val dynamic = readMemory((base + dyn[2]).toULong(), dyn[3].toInt()) ?: return null
    val entries = elf.dynamicEntries(dynamic)
    val strtab = entries.firstOrNull { it.first == DT_STRTAB }?.second ?: return null
    val name = entries.firstOrNull { it.first == DT_SONAME }?.second ?: return null
    // The loader may or may not have relocated the pointer: one below the load base is relative to it.
    val address = (if (strtab < base) base + strtab else strtab) + name
    val text = readMemory(address.toULong(), 256) ?: return null
    return String(text, 0, text.indexOf(0).takeIf { it >= 0 } ?: text.size)
  }

  /**
   * Splits the output of `head -v -c [maxLen] <files>` ("==> path <==" before each file's leading
   * bytes, a newline between files) into [out], path to bytes.
   */
  fun parseToyboxHeadOutput(rawBytes: ByteArray, maxLen: Int, out: MutableMap<String, ByteArray>) {
    val text = String(rawBytes, Charsets.ISO_8859_1)
    var at = text.indexOf("==> ")
    while (at >= 0) {
      val close = text.indexOf(" <==\n", at)
      if (close < 0) return
      val path = text.substring(at + 4, close)
      val start = close + 5
      // The next header follows the content (at most maxLen bytes) after a newline.
      var next = text.indexOf("\n==> ", start)
      while (next >= 0 && next - start < maxLen && text.indexOf(" <==\n", next).let { it < 0 || text.indexOf('\n', next + 1) < it }) {
        next = text.indexOf("\n==> ", next + 1)
      }
      val end = if (next < 0) minOf(text.length, start + maxLen) else minOf(next, start + maxLen)
      out[path] = rawBytes.copyOfRange(start, end)
      at = if (next < 0) -1 else next + 1
    }
  }
}
