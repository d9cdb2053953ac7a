package com.android.tools.asfp.debug

import com.android.tools.asfp.device.AsyncByteSource
import java.nio.charset.StandardCharsets

// Small, dependency-free ELF parser (no Android APIs).
//
// We primarily need:
// - ELF class (ELFCLASS32/ELFCLASS64)
// - ELF data encoding (ELFLITTLE/BIG)
// - GNU build-id (.note.gnu.build-id), when present
//
// The parser is intentionally tolerant:
// - if we can't find build-id, we return info without it.

suspend fun parseElfInfo(bytes: AsyncByteSource): ElfInfo? {
  val c = Cursor(bytes)

  // Magic: 0x7f 'E' 'L' 'F'
  if (!c.hasElfMagic()) return null

  var buildId: String? = null
  var eiClass = 0
  var eiData = 0

  // Reads the variables at call time, so each early return reports whatever has been parsed so
  // far.
  fun elfInfo(): ElfInfo {
    return ElfInfo(elfClass = eiClass, elfDataEncoding = eiData, buildId = buildId)
  }

  eiClass = c.readU8()                     // 1=ELFCLASS32, 2=ELFCLASS64
  eiData = c.readU8()                      // 1=lsb, 2=msb
  c.skip(10)                               // remaining e_ident bytes (version/abi/pad)

  if (eiClass != ELF_64BIT) {
    return elfInfo()
  }
  // Big-endian and 32-bit files yield info with a null buildId.
  if (eiData.toByte() != ELF_LITTLE_ENDIAN) {
    return elfInfo()
  }
  // Parse ELF64 header we need: e_phoff, e_phentsize, e_phnum
  c.skipU16()                               // e_type
  c.skipU16()                               // e_machine
  c.skipU32()                               // e_version
  c.skipU64()                               // e_entry
  val ePhoff = c.readU64()
  c.skipU64()                               // e_shoff
  c.skipU32()                               // e_flags
  c.skipU16()                               // e_ehsize
  val ePhentsize = c.readU16()
  val ePhnum = c.readU16()
  c.skipU16()                               // e_shentsize
  c.skipU16()                               // e_shnum
  c.skipU16()                               // e_shstrndx

  // Entries are read as 0x38-byte ELF64 program headers, so a smaller e_phentsize cannot be
  // parsed.
  if (ePhnum <= 0u || ePhentsize.toInt() < ELF64_PHDR_SIZE) {
    return elfInfo()
  }

  val saved = c.pos
  try {
    c.seek(ePhoff.toLong())
    val phCount = ePhnum.toInt()

    for (i in 0 until phCount) {
      val pType = c.readU32()
      c.skipU32()                             // p_flags
      val pOffset = c.readU64()
      c.skipU64()                             // p_vaddr
      c.skipU64()                             // p_paddr
      val pFilesz = c.readU64()
      c.skipU64()                             // p_memsz
      c.skipU64()                             // p_align

      if (pType.toLong() == PT_NOTE && pFilesz > 0u) {
        // Note parsing moves the cursor; restore it to continue with the next program header
        val noteSaved = c.pos
        try {
          buildId = c.readGnuBuildIdFromNotes(pOffset.toLong(), pFilesz.toLong())?.toHexLower()
          // Only the first GNU build-id is used; the finally block still restores the cursor when
          // this breaks out.
          if (buildId != null) break
        } finally {
          c.seek(noteSaved)
        }
      }
    }
  } finally {
    c.seek(saved)
  }
  return elfInfo()
}

private suspend fun Cursor.readGnuBuildIdFromNotes(
  sectionOffset: Long,
  l: Long,
  noteAlign: Int = 4
): ByteArray? {
  // Correct only when a is a power of two. For example, roundUpRel(13, 4) = 16.
  fun roundUpRel(x: Long, a: Int): Long {
    val m = (a - 1).toLong()
    return (x + m) and m.inv()
  }

  val end = sectionOffset + l
  // Reject notes that extend past the end of the file
  if (end > size()) return null

  var p = sectionOffset
  while (p + 12 <= end) { // need namesz/descsz/type
    seek(p)

    val namesz = readU32().toLong()
    val descsz = readU32().toLong()
    val nType = readU32().toLong()

    // Reject insane sizes early (prevents OOM)
    if (namesz < 0 || descsz < 0 || namesz > 1_048_576 || descsz > 1_048_576) return null

    val nameStart = p + 12
    // Name data starts after the 12-byte header and is padded to noteAlign. For example, namesz 4
    // ("GNU\0") gives nameEnd = p + 16.
    val nameEnd = p + roundUpRel(12 + namesz, noteAlign)

    if (nameEnd > end) return null

    seek(nameStart)
    val nameBytes = readBytes(namesz.toInt())

    val descStart = nameEnd
    // Continuing that example, descsz 20 gives descEnd = p + roundUpRel(36, 4) = p + 36, which is
    // where the next note starts.
    val descEnd = p + roundUpRel(12 + roundUpRel(namesz, noteAlign) + descsz, noteAlign)

    if (descEnd > end) return null

    seek(descStart)
    val descBytes = readBytes(descsz.toInt())

    // "GNU" (null-terminated)
    var len = nameBytes.size
    // Trailing NULs are stripped so the stored "GNU\0" compares equal to "GNU".
    while (len > 0 && nameBytes[len - 1] == 0.toByte()) len--
    val name = String(nameBytes, 0, len, StandardCharsets.US_ASCII)
    // Type 3 is NT_GNU_BUILD_ID; the raw desc bytes are the build-id.
    if (name == "GNU" && nType == 3L) return descBytes

    p = descEnd
  }
  return null
}

private const val ELF64_PHDR_SIZE = 0x38

private const val PT_NOTE = 4L // elf program header note type
private val HEX_LOWER = "0123456789abcdef".toCharArray()
private const val ELF_32BIT = 1
private const val ELF_64BIT = 2
private const val ELF_LITTLE_ENDIAN: Byte = 1
private const val NT_GNU_BUILD_ID = 3L

fun ByteArray.toHexLower(): String {
  val out = CharArray(size * 2)
  var i = 0
  for (b in this) {
    val v = (b.toInt() and 0xFF)
    // Each byte becomes two chars, high nibble first: 0xAB gives "ab".
    out[i++] = HEX_LOWER[v ushr 4]
    out[i++] = HEX_LOWER[v and 0x0F]
  }
  return String(out)
}
