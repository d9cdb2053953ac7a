/*
 * Builds a binary compile index from a ninja build and writes it to disk. buildAndWrite parses the
 * ninja files, write streams the index into a temporary file and then moves it over the target,
 * and writeDirect does the encoding. writeDirect gathers distinct strings into six sorted string
 * tables, orders compile entries by source id, dedups flag lists into token groups and lays out
 * fixed-width rows. Every section then goes through one shared direct ByteBuffer, and a footer
 * records each section's start offset followed by the magic. ensureSpace, writeBytes and
 * flushBuffer all expect the buffer to be in write mode between calls.
 */
package com.android.tools.asfp.ninja

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.FileChannel
import java.nio.charset.StandardCharsets
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.BasicFileAttributes
import java.util.Arrays
import java.util.IdentityHashMap
import java.util.function.BooleanSupplier
import kotlin.math.max
import kotlin.math.min

/**
 * Writes the compile index file: a header, sorted string tables, int tables, a staleness table
 * and a footer holding the section offsets followed by the magic.
 */
object CompileIndexWriter {
  const val MAGIC: Long = 5641126089088123992L
  const val VERSION: Int = 2

  /**
   * 8-byte magic, 4-byte version and a 4-byte zero: 8 + 4 + 4 = 16.
   */
  const val HEADER_BYTES = 16
  const val SECTION_COUNT = 11
  /**
   * One 8-byte offset per section plus the trailing 8-byte magic: 11 * 8 + 8 = 96 bytes.
   */
  const val FOOTER_BYTES = (SECTION_COUNT * 8) + 8

  /**
   * Matches the six ints writeDirect stores per compile: module, variant, module type, module dir,
   * compiler token id and flag group id, so ROW_BYTES is 24.
   */
  const val ROW_INTS = 6
  const val ROW_BYTES = ROW_INTS * 4

  private class EncodedEntry(
    val str: String,
    val bytes: ByteArray,
  ) : Comparable<EncodedEntry> {
    /**
     * Ordering is by unsigned UTF-8 bytes, so "B" (0x42) sorts before "a" (0x61), and any
     * non-ASCII string sorts after ASCII strings that share its prefix.
     */
    override fun compareTo(other: EncodedEntry): Int =
      Arrays.compareUnsigned(bytes, other.bytes)
  }

  private class SortedStringTable(uniqueStrings: Set<String>) {
    private val entries: Array<EncodedEntry>
    private val idMap: HashMap<String, Int>

    init {
      // Placeholder slots; the array has exactly the set's size, so the loop below overwrites
      // every one.
      val arr = Array(uniqueStrings.size) { EncodedEntry("", ByteArray(0)) }

      var idx = 0
      for (s in uniqueStrings) {
        arr[idx++] = EncodedEntry(s, s.toByteArray(StandardCharsets.UTF_8))
      }

      arr.sort()
      entries = arr

      // A string's id is its index in sorted order, so comparing ids gives the same order as
      // comparing the bytes.
      val map = HashMap<String, Int>(arr.size * 2)
      for (i in arr.indices) {
        map[arr[i].str] = i
      }
      idMap = map
    }

    val size: Int
      get() = entries.size

    /**
     * Throws IllegalStateException for any string that writeDirect did not add to this table's
     * set.
     */
    fun idOf(s: String): Int = idMap[s] ?: error("String missing from table: $s")

    /**
     * Layout: count, then count + 1 offsets with the last equal to the blob length, then the
     * concatenated bytes and zero padding. Example for "ab" and "c": 2, offsets 0, 2, 3, blob
     * "abc", one pad byte.
     */
    fun writeTo(ch: FileChannel, ioBuf: ByteBuffer) {
      val count = entries.size
      ensureSpace(ch, ioBuf, 4)
      ioBuf.putInt(count)

      var runningOffset = 0
      for (i in 0 until count) {
        ensureSpace(ch, ioBuf, 4)
        ioBuf.putInt(runningOffset)
        runningOffset += entries[i].bytes.size
      }
      ensureSpace(ch, ioBuf, 4)
      ioBuf.putInt(runningOffset)

      for (i in 0 until count) {
        writeBytes(ch, ioBuf, entries[i].bytes)
      }

      // Rounds up to a multiple of 4, so 5 becomes 8 and 8 stays 8.
      val paddedBlobSize = (runningOffset + 3) and 3.inv()
      val padBytes = paddedBlobSize - runningOffset
      for (p in 0 until padBytes) {
        ensureSpace(ch, ioBuf, 1)
        ioBuf.put(0)
      }
      // Flushing here makes ch.position() exact when writeDirect records the next section's
      // offset.
      flushBuffer(ch, ioBuf)
    }
  }

  /**
   * Gives an IntArray content-based equality for HashMap keys; the hash is computed once, so the
   * array must not change after wrapping.
   */
  private class IntArrayKey(val array: IntArray) {
    private val hash = array.contentHashCode()

    override fun hashCode(): Int = hash
    override fun equals(other: Any?): Boolean =
      other is IntArrayKey && array.contentEquals(other.array)
  }

  fun buildAndWrite(topNinjaFile: Path, indexPath: Path) {
    buildAndWrite(
      topNinjaFile,
      indexPath,
      ParallelNinjaReader.defaultThreadCount(),
      ParallelNinjaReader.inferBaseDir(topNinjaFile),
      NinjaRuleFilter.SOONG_DEFAULT,
      discoverDefaultExtraTrackedFiles(topNinjaFile),
      BooleanSupplier { false },
    )
  }

  fun buildAndWrite(
    topNinjaFile: Path,
    indexPath: Path,
    threads: Int,
    baseDir: Path,
    ruleFilter: NinjaRuleFilter,
    extraTrackedFiles: List<Path>,
    isCancelled: BooleanSupplier,
  ) {
    val parsed =
      ParallelNinjaReader.read(
        topNinjaFile,
        baseDir,
        threads,
        64L * 1024 * 1024,
        ruleFilter,
        isCancelled,
        false,
      )
    // LinkedHashSet drops duplicate paths and keeps the default files ahead of the caller's files.
    val stalenessExtras = LinkedHashSet<Path>()
    stalenessExtras.addAll(discoverDefaultExtraTrackedFiles(topNinjaFile))
    stalenessExtras.addAll(extraTrackedFiles)
    write(indexPath, parsed, stalenessExtras.toList())
  }

  fun write(indexPath: Path, parseResult: NinjaParseResult) {
    write(indexPath, parseResult, emptyList())
  }

  fun write(indexPath: Path, parseResult: NinjaParseResult, extraTrackedFiles: List<Path>) {
    val normalizedIndex = indexPath.toAbsolutePath().normalize()
    val parentDir = normalizedIndex.parent
    parentDir?.let { Files.createDirectories(it) }

    val pid = ProcessHandle.current().pid()
    val nanos = System.nanoTime()
    // Process id and nanoTime keep concurrent writers from sharing a temp name, and the temp file
    // sits in the target's directory so the move stays on one file system.
    val tmpName = "${normalizedIndex.fileName}.tmp.$pid.$nanos"
    val tmpPath =
      if (parentDir != null) parentDir.resolve(tmpName) else Path.of(tmpName).toAbsolutePath()

    try {
      writeDirect(tmpPath, parseResult, extraTrackedFiles)
      // An atomic move means readers see either the old file or the complete new one; the fallback
      // move has no such guarantee.
      try {
        Files.move(
          tmpPath,
          normalizedIndex,
          StandardCopyOption.ATOMIC_MOVE,
          StandardCopyOption.REPLACE_EXISTING,
        )
      } catch (_: AtomicMoveNotSupportedException) {
        Files.move(tmpPath, normalizedIndex, StandardCopyOption.REPLACE_EXISTING)
      }
    } finally {
      // After a successful move the temp path is gone and this does nothing; after a failure it
      // removes the partial file.
      Files.deleteIfExists(tmpPath)
    }
  }

  private fun writeDirect(targetPath: Path, parseResult: NinjaParseResult, extraTrackedFiles: List<Path>) {
    val compiles = parseResult.compiles
    val nCompiles = compiles.size

    // 1. Collect unique strings (using IdentityHashMap to safely deduplicate flag lists by reference)
    val sourceSet = HashSet<String>(max(16, nCompiles / 4))
    // Capacities are only sizing hints.
    val moduleSet = HashSet<String>(256)
    val variantSet = HashSet<String>(64)
    val moduleTypeSet = HashSet<String>(32)
    val moduleDirSet = HashSet<String>(256)
    val tokenSet = HashSet<String>(1024)

    val seenFlagLists = IdentityHashMap<List<String>, Boolean>()

    // These five tables always hold "" even when there are no compiles, and since "" sorts first
    // its id is 0; the sources table gets no such entry.
    moduleSet.add("")
    variantSet.add("")
    moduleTypeSet.add("")
    moduleDirSet.add("")
    tokenSet.add("")

    for (i in 0 until nCompiles) {
      val c = compiles[i]
      sourceSet.add(c.source)
      moduleSet.add(c.module)
      variantSet.add(c.variant)
      moduleTypeSet.add(c.moduleType)
      moduleDirSet.add(c.moduleDir)
      tokenSet.add(c.compiler)

      // put returns null only the first time a list instance is seen, so each instance's flags are
      // scanned once; equal lists held in separate instances are scanned again, which is harmless
      // for a set.
      if (seenFlagLists.put(c.flags, true) == null) {
        for (f in c.flags) {
          tokenSet.add(f)
        }
      }
    }

    val sourcesTable = SortedStringTable(sourceSet)
    val modulesTable = SortedStringTable(moduleSet)
    val variantsTable = SortedStringTable(variantSet)
    val moduleTypesTable = SortedStringTable(moduleTypeSet)
    val moduleDirsTable = SortedStringTable(moduleDirSet)
    val tokensTable = SortedStringTable(tokenSet)

    // 2. Pack (sourceId and original index) into a LongArray.
    val packedOrder = LongArray(nCompiles)
    for (i in 0 until nCompiles) {
      val srcId = sourcesTable.idOf(compiles[i].source)
      // Source id goes in the high 32 bits and the original index in the low 32 bits; both are
      // non-negative, so sorting the longs orders by source id and then by original position.
      // Example: source 1, index 5 gives 0x1_00000005.
      packedOrder[i] = (srcId.toLong() shl 32) or (i.toLong() and 0xFFFFFFFFL)
    }

    // Sort in-place – no boxing overhead!
    packedOrder.sort()

    // 3. Identify unique flag lists and build grouped lists
    val identityGroupMap = IdentityHashMap<List<String>, Int>()
    val valueGroupMap = HashMap<IntArrayKey, Int>()
    val groups = ArrayList<IntArray>()
    var totalGroupTokens = 0

    val nSources = sourcesTable.size
    val srcStart = IntArray(nSources + 1)
    val rows = IntArray(nCompiles * ROW_INTS)

    var curSourceId = -1
    for (k in 0 until nCompiles) {
      val packed = packedOrder[k]
      val srcId = (packed ushr 32).toInt()
      // toInt keeps only the low 32 bits, which is the original index.
      val origIdx = packed.toInt()
      val c = compiles[origIdx]

      // srcStart[s] is the first sorted row for source s. Example: sorted source ids 0, 0, 1 give
      // srcStart 0, 2, then 3 after the trailing loop.
      while (curSourceId < srcId) {
        srcStart[++curSourceId] = k
      }
      // Deduplicate by identity (fast path)
      var groupId = identityGroupMap[c.flags]

      if (groupId == null) {
        // Identity missed. Construct the token ID array to deduplicate by value.
        val flagCount = c.flags.size
        val tokenIds = IntArray(flagCount)
        for (fIdx in 0 until flagCount) {
          tokenIds[fIdx] = tokensTable.idOf(c.flags[fIdx])
        }

        // Separate list instances with equal token ids share one group; group ids follow first
        // appearance in sorted row order.
        val key = IntArrayKey(tokenIds)
        val existingGroupId = valueGroupMap[key]
        if (existingGroupId != null) {
          groupId = existingGroupId
        } else {
          groupId = groups.size
          groups.add(tokenIds)
          totalGroupTokens += tokenIds.size
          valueGroupMap[key] = groupId
        }
        // Link reference flag list directly for O(1) lookup next time
        identityGroupMap[c.flags] = groupId
      }

      val rowBase = k * ROW_INTS
      rows[rowBase + 0] = modulesTable.idOf(c.module)
      rows[rowBase + 1] = variantsTable.idOf(c.variant)
      rows[rowBase + 2] = moduleTypesTable.idOf(c.moduleType)
      rows[rowBase + 3] = moduleDirsTable.idOf(c.moduleDir)
      rows[rowBase + 4] = tokensTable.idOf(c.compiler)
      rows[rowBase + 5] = groupId
    }
    // Fills the remaining entries, including the sentinel srcStart[nSources] = nCompiles; with no
    // compiles srcStart is just [0].
    while (curSourceId < nSources) {
      srcStart[++curSourceId] = nCompiles
    }

    // Flatten flag groups into groupStart and groupTokens
    val nGroups = groups.size
    val groupStart = IntArray(nGroups + 1)
    val groupTokens = IntArray(totalGroupTokens)
    var tokenOffset = 0
    // Group g's token ids are groupTokens from groupStart[g] up to groupStart[g + 1]; for groups
    // of sizes 2 and 3, groupStart is 0, 2, 5.
    for (gIdx in 0 until nGroups) {
      groupStart[gIdx] = tokenOffset
      val gArr = groups[gIdx]
      System.arraycopy(gArr, 0, groupTokens, tokenOffset, gArr.size)
      tokenOffset += gArr.size
    }
    groupStart[nGroups] = tokenOffset

    // Only files that exist at this moment make it into the staleness table.
    val trackedFiles = collectTrackedFileMetadata(parseResult.trackedFiles, extraTrackedFiles)

    // TRUNCATE_EXISTING removes leftover bytes if a longer file already has this name.
    FileChannel.open(targetPath, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE).use { ch ->
      var i = 0
      // One 1 MiB direct buffer shared by all table writes
      val ioBuf = ByteBuffer.allocateDirect(1 shl 20).order(ByteOrder.BIG_ENDIAN)
      ioBuf.clear()
      ioBuf.putLong(MAGIC)
      ioBuf.putInt(VERSION)
      ioBuf.putInt(0)
      flushBuffer(ch, ioBuf)

      // Each section writer flushes before returning, so ch.position() is the exact byte offset
      // where the next section starts.
      val sectionOffsets = LongArray(SECTION_COUNT)
      sectionOffsets[0] = ch.position(); sourcesTable.writeTo(ch, ioBuf)
      sectionOffsets[1] = ch.position(); modulesTable.writeTo(ch, ioBuf)
      sectionOffsets[2] = ch.position(); variantsTable.writeTo(ch, ioBuf)
      sectionOffsets[3] = ch.position(); moduleTypesTable.writeTo(ch, ioBuf)
      sectionOffsets[4] = ch.position(); moduleDirsTable.writeTo(ch, ioBuf)
      sectionOffsets[5] = ch.position(); tokensTable.writeTo(ch, ioBuf)
      sectionOffsets[6] = ch.position(); writeIntTable(ch, ioBuf, srcStart)
      sectionOffsets[7] = ch.position(); writeIntTable(ch, ioBuf, rows)
      sectionOffsets[8] = ch.position(); writeIntTable(ch, ioBuf, groupStart)
      sectionOffsets[9] = ch.position(); writeIntTable(ch, ioBuf, groupTokens)
      sectionOffsets[10] = ch.position(); writeStalenessTable(ch, ioBuf, trackedFiles)

      // Offsets follow the same order as the section writes above, so a reader can find section n
      // by position from the end of the file.
      for (sOff in sectionOffsets) {
        ensureSpace(ch, ioBuf, 8); ioBuf.putLong(sOff)
      }

      // Footer magic: the last 8 bytes of the file
      ensureSpace(ch, ioBuf, 8); ioBuf.putLong(MAGIC)
      flushBuffer(ch, ioBuf)
    }
  }

  /**
   * Picks a variables file for the top ninja file. For "build.X.ninja" it prefers
   * soong.X.variables and then soong.variables in the same directory; for "build.ninja" only
   * soong.variables; for "combined-X.ninja" it looks in the sibling "soong" directory. Returns at
   * most one path, or an empty list when the name doesn't match or no file exists.
   */
  internal fun discoverDefaultExtraTrackedFiles(topNinjaFile: Path): List<Path> {
    val normalized = topNinjaFile.toAbsolutePath().normalize()
    val name = normalized.fileName?.toString() ?: return emptyList()
    val parent = normalized.parent ?: return emptyList()
    val product: String
    val soongDir: Path

    when {
      name == "build.ninja" -> {
        product = ""
        soongDir = parent
      }
      name.startsWith("build.") && name.endsWith(".ninja") -> {
        product = name.removePrefix("build.").removeSuffix(".ninja")
        soongDir = parent
      }
      name.startsWith("combined-") && name.endsWith(".ninja") -> {
        product = name.removePrefix("combined-").removeSuffix(".ninja")
        soongDir = parent.resolve("soong")
      }
      else -> return emptyList()
    }

    if (product.isNotEmpty()) {
      val scopedVariablesFile = soongDir.resolve("soong.$product.variables")
      if (Files.isRegularFile(scopedVariablesFile)) return listOf(scopedVariablesFile)
    }

    val unscopedVariablesFile = soongDir.resolve("soong.variables")
    return if (Files.isRegularFile(unscopedVariablesFile)) listOf(unscopedVariablesFile) else emptyList()
  }

  private fun collectTrackedFileMetadata(parsedFiles: List<Path>, extraFiles: List<Path>): List<TrackedFile> {
    val allPaths = LinkedHashSet<Path>()
    // Paths are made absolute and normalized before deduplication, so relative and absolute
    // spellings of one file collapse to one entry.
    parsedFiles.forEach { allPaths.add(it.toAbsolutePath().normalize()) }
    extraFiles.forEach { allPaths.add(it.toAbsolutePath().normalize()) }

    val out = ArrayList<TrackedFile>(allPaths.size)
    for (path in allPaths) {
      if (Files.exists(path)) {
        // Records size and last-modified millis; a file deleted between exists and readAttributes
        // makes this throw.
        val attrs = Files.readAttributes(path, BasicFileAttributes::class.java)
        out.add(TrackedFile(path.toString(), attrs.size(), attrs.lastModifiedTime().toMillis()))
      }
    }
    return out
  }

  /**
   * Writes a big-endian count followed by the values, then flushes so the next offset is exact.
   */
  private fun writeIntTable(ch: FileChannel, ioBuf: ByteBuffer, values: IntArray) {
    ensureSpace(ch, ioBuf, 4)
    ioBuf.putInt(values.size)
    for (v in values) {
      ensureSpace(ch, ioBuf, 4)
      ioBuf.putInt(v)
    }
    flushBuffer(ch, ioBuf)
  }

  /**
   * Each entry is path length, UTF-8 path bytes, zero padding to 4 bytes, then size and mtime as
   * longs. Example: a 5-byte path gets 3 pad bytes.
   */
  private fun writeStalenessTable(ch: FileChannel, ioBuf: ByteBuffer, entries: List<TrackedFile>) {
    ensureSpace(ch, ioBuf, 4)
    ioBuf.putInt(entries.size)
    for (entry in entries) {
      val pathBytes = entry.path.toByteArray(StandardCharsets.UTF_8)
      val pathLen = pathBytes.size
      val paddedLen = (pathLen + 3) and 3.inv()

      ensureSpace(ch, ioBuf, 4)
      ioBuf.putInt(pathLen)

      writeBytes(ch, ioBuf, pathBytes)
      for (p in 0 until (paddedLen - pathLen)) {
        ensureSpace(ch, ioBuf, 1)
        ioBuf.put(0)
      }

      ensureSpace(ch, ioBuf, 16)
      ioBuf.putLong(entry.sizeBytes)
      ioBuf.putLong(entry.mtimeMillis)
    }
    flushBuffer(ch, ioBuf)
  }

  /**
   * needed must not exceed the buffer's capacity; otherwise the flush frees too little room and
   * the following put throws BufferOverflowException.
   */
  internal fun ensureSpace(ch: FileChannel, ioBuf: ByteBuffer, needed: Int) {
    if (ioBuf.remaining() < needed) flushBuffer(ch, ioBuf)
  }

  /**
   * Copies in chunks of whatever room is left and flushes between chunks, so arrays larger than
   * the 1 MiB buffer still work.
   */
  internal fun writeBytes(ch: FileChannel, ioBuf: ByteBuffer, bytes: ByteArray) {
    val total = bytes.size
    var offset = 0
    while (offset < total) {
      if (!ioBuf.hasRemaining()) flushBuffer(ch, ioBuf)
      val chunk = min(ioBuf.remaining(), total - offset)
      ioBuf.put(bytes, offset, chunk)
      offset += chunk
    }
  }

  /**
   * flip switches to read mode, the loop handles partial channel writes, and clear returns the
   * buffer to empty write mode.
   */
  internal fun flushBuffer(ch: FileChannel, ioBuf: ByteBuffer) {
    ioBuf.flip()
    while (ioBuf.hasRemaining()) ch.write(ioBuf)
    ioBuf.clear()
  }
}
