package com.android.tools.altlang.attach

import com.android.tools.altlang.attach.device.AsyncByteSource
import java.nio.charset.StandardCharsets

fun ByteArray.toHexLower(): String {
  val out = CharArray(this.size * 2)
  var i = 0
  for (b in this) {
    val v = b.toInt() and 0xFF
    out[i++] = HEX_LOWER[v ushr 4]
    out[i++] = HEX_LOWER[v and 0x0F]
  }
  return String(out)
}

private val HEX_LOWER = "0123456789abcdef".toCharArray()

suspend fun parseElfInfo(bytes: AsyncByteSource): ElfInfo? {
  val c = Cursor(bytes)
  // Non-ELF input gives null. Other ELF classes give an ElfInfo with no build-id.
  if (!c.hasElfMagic()) return null

  var buildId: String? = null
  val eiClass = c.readU8()
  val eiData = c.readU8()
  // Skip EI_VERSION (1), EI_OSABI (1), EI_ABIVERSION (1), EI_PAD (7).
  c.skip(10)

  fun elfInfo() = ElfInfo(eiClass, eiData, buildId)

  if (eiClass != ELF_64BIT) return elfInfo() // buildId stays null
  if (eiData.toByte() != ELF_LITTLE_ENDIAN) return elfInfo() // only little-endian ELF64 is parsed

  // ELF64 header: e_type(u16) e_machine(u16) e_version(u32)
  // e_entry(u64) e_phoff(u64) e_shoff(u64) e_flags(u32) e_ehsize(u16)
  // e_phentsize(u16) e_phnum(u16) e_shentsize(u16) e_shnum(u16) e_shstrndx(u16).
  c.skipU16() // e_type
  c.skipU16() // e_machine
  c.skipU32() // e_version
  c.skipU64() // e_entry
  val ePhoff = c.readU64() // absolute file offset of program headers
  c.skipU64() // e_shoff
  c.skipU32() // e_flags
  c.skipU16() // e_ehsize
  val ePhentsize = c.readU16()
  val ePhnum = c.readU16()
  c.skipU16() // e_shentsize
  c.skipU16() // e_shnum
  c.skipU16() // e_shstrndx

  if (ePhnum.toInt() <= 0 || ePhentsize.toInt() < ELF64_PHDR_SIZE) {
    return elfInfo() // build-id stays null
  }

  val p = c.pos
  try {
    c.seek(ePhoff.toLong())
    for (i in 0 until ePhnum.toInt()) {
      // ELF64 phdr layout (56 bytes): p_type(u32) p_flags(u32)
      // p_offset(u64) p_vaddr(u64) p_paddr(u64) p_filesz(u64) p_memsz(u64) p_align(u64).
      val pType = c.readU32()
      c.skipU32() // p_flags
      val pOffset = c.readU64()
      c.skipU64() // p_vaddr
      c.skipU64() // p_paddr
      val pFilesz = c.readU64()
      c.skipU64() // p_memsz
      c.skipU64() // p_align

      if (pType.toLong() == PT_NOTE && pFilesz != 0uL) {
        val save = c.pos
        try {
          // An empty descriptor still gives a non-null, empty string, which stops the search.
          buildId = readGnuBuildIdFromNotes(c, pOffset.toLong(), pFilesz.toLong())
            ?.toHexLower()
          // The first GNU build-id found is kept.
          if (buildId != null) break
        }
        finally {
          // The note reader seeks elsewhere, so return to the next program header before reading
          // it.
          c.seek(save)
        }
      }
    }
  }
  finally {
    // Leave the cursor just past the ELF header, whatever the loop did.
    c.seek(p)
  }

  return elfInfo()
}

private suspend fun readGnuBuildIdFromNotes(
  c: Cursor,
  sectionOffset: Long,
  sectionSize: Long,
  noteAlign: Int = 4,
): ByteArray? {
  fun roundUpRel(x: Long, a: Int): Long {
    val m = (a - 1).toLong()
    // Assumes a is a power of two; for example x = 13, a = 4 gives 16.
    return (x + m) and m.inv()
  }

  // Bounds check against the source size.
  val end = sectionOffset + sectionSize
  if (end > c.size()) return null

  var p = sectionOffset
  // Loop through notes while there's room for the 12-byte header.
  while (p + 12 <= end) {
    val entryStart = p
    c.seek(entryStart)

    val namesz = c.readU32().toLong()
    val descsz = c.readU32().toLong()
    val nType = c.readU32().toLong()

    // Sanity to avoid allocating crazy sizes on corrupt input
    if (namesz < 0 || descsz < 0 || namesz > 1 shl 20 || descsz > 1 shl 20) return null

    val nameStart = entryStart + 12
    // The name follows the 12-byte header, padded so the descriptor starts aligned; namesz 5 gives
    // 12 + 5 = 17, rounded to 20.
    val nameEnd = entryStart + roundUpRel(12 + namesz, noteAlign)
    // A truncated note ends the scan without a build-id.
    if (nameEnd > end) break // running off the end of the note seg

    c.seek(nameStart)
    val nameBytes = c.readBytes(namesz.toInt())

    val descStart = nameEnd
    // Both fields are padded to noteAlign. For namesz 4 ("GNU\0") and descsz 20 with align 4: 12 +
    // 4 + 20 = 36, so the next note starts 36 bytes after entryStart.
    val descEnd = entryStart + roundUpRel(12 + roundUpRel(namesz, noteAlign) + descsz, noteAlign)
    if (descEnd > end) break

    c.seek(descStart)
    val descBytes = c.readBytes(descsz.toInt())

    // Convert name: drop trailing NULs then decode ASCII.
    var len = nameBytes.size
    while (len > 0 && nameBytes[len - 1] == 0.toByte()) len--
    val name = String(nameBytes, 0, len, StandardCharsets.US_ASCII)

    if (name == "GNU" && nType == NT_GNU_BUILD_ID) {
      return descBytes
    }
    p = descEnd
  }
  return null
}

private const val ELF_32BIT = 1
private const val ELF_64BIT = 2
private const val ELF_LITTLE_ENDIAN: Byte = 1
private const val ELF64_PHDR_SIZE = 56
private const val PT_NOTE = 4L
private const val NT_GNU_BUILD_ID = 3L
