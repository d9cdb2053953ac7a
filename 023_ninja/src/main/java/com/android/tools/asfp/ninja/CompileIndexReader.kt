package com.android.tools.asfp.ninja

import java.io.Closeable
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.FileChannel
import java.nio.file.Path
import java.nio.file.StandardOpenOption

/**
 * Reads a binary compile index that maps every indexed source file to its
 * compile rows (module, variant, module type, module directory, compiler token
 * and flag group).
 *
 * Strings are decoded from the underlying [ByteBuffer] on each access using
 * absolute-position APIs.
 *
 * ### Format (v2)
 *
 * Big-endian. A 16-byte header (magic, version) is followed by the sections;
 * the footer holds 11 × u64 section offsets followed by the magic again.
 */
class CompileIndexReader(buffer: ByteBuffer) : Closeable {

    private val bb: ByteBuffer  // read-only, big-endian

    // ── String tables ──────────────────────────────────────────────
    private val sources: StringTableSection
    private val modules: StringTableSection
    private val variants: StringTableSection
    private val moduleTypes: StringTableSection
    private val moduleDirs: StringTableSection
    private val tokens: StringTableSection

    // ── Data offsets ──────────────────────────────────────────────
    private val srcStartDataOffset: Int
    private val rowsDataOffset: Int
    private val groupStartDataOffset: Int
    private val groupTokensDataOffset: Int
    private val stalenessSectionOffset: Int

    // ── Cached counts ─────────────────────────────────────────────
    val sourceCount: Int
    val moduleCount: Int
    val variantCount: Int
    val moduleTypeCount: Int
    val moduleDirCount: Int
    val tokenCount: Int
    val flagGroupCount: Int
    val compileRowCount: Int

    init {
        // The view has its own position and limit, and reads are always big-endian whatever order
        // the caller's buffer had. Every read below uses an absolute index, so the position is
        // never moved.
        bb = buffer.asReadOnlyBuffer().order(ByteOrder.BIG_ENDIAN)

        // Validate header magic and version.
        val totalSize = bb.limit()
        // The minimum is 16 header bytes plus a 96-byte trailer, 112 bytes, so the fixed header
        // and footer reads stay in bounds.
        require(totalSize >= INDEX_HEADER_SIZE + INDEX_TRAILER_SIZE) {
            "Index buffer too small: $totalSize bytes"
        }

        val headerMagic = bb.getLong(0)
        require(headerMagic == MAGIC) {
            "Invalid index header magic: 0x${headerMagic.toULong().toString(16)}"
        }
        // The version is at bytes 8..11. Bytes 12..15 of the header are never read.
        val version = bb.getInt(8)
        require(version == VERSION) {
            "Unsupported index format version: $version (expected $VERSION)"
        }

        // Footer: 11 × u64 section offsets, then magic at the last 8 bytes.
        val footerStart = totalSize - INDEX_TRAILER_SIZE
        val trailerMagic = bb.getLong(footerStart + SECTION_ARRAY_SIZE)
        require(trailerMagic == MAGIC) {
            "Invalid index trailer magic: 0x${trailerMagic.toULong().toString(16)}"
        }

        fun sectionOffset(index: Int): Int {
            val off = bb.getLong(footerStart + index * 8)
            // Only the section start is bounded, to [16, footerStart]. Because the buffer limit is
            // an Int, toInt cannot truncate an offset that passes this check.
            require(off >= INDEX_HEADER_SIZE && off <= footerStart) {
                "Section $index offset out of bounds: $off"
            }
            return off.toInt()
        }

        val srcTableStart = sectionOffset(SEC_SRC_TABLE)
        val moduleTableStart = sectionOffset(SEC_MODULE_TABLE)
        val variantTableStart = sectionOffset(SEC_VARIANT_TABLE)
        val moduleTypeTableStart = sectionOffset(SEC_MODULE_TYPE_TABLE)
        val moduleDirTableStart = sectionOffset(SEC_MODULE_DIR_TABLE)
        val tokenTableStart = sectionOffset(SEC_TOKEN_TABLE)
        val srcStartStart = sectionOffset(SEC_SRC_START)
        val compileRowsStart = sectionOffset(SEC_COMPILE_ROWS)
        val flagGroupStartStart = sectionOffset(SEC_FLAG_GROUP_START)
        val flagGroupTokensStart = sectionOffset(SEC_FLAG_GROUP_TOKENS)
        val stalenessStart = sectionOffset(SEC_STALENESS)

        sources = StringTableSection(bb, srcTableStart)
        modules = StringTableSection(bb, moduleTableStart)
        variants = StringTableSection(bb, variantTableStart)
        moduleTypes = StringTableSection(bb, moduleTypeTableStart)
        moduleDirs = StringTableSection(bb, moduleDirTableStart)
        tokens = StringTableSection(bb, tokenTableStart)

        // srcStart holds sourceCount + 1 entries. The rows of source i are [srcStart[i],
        // srcStart[i+1]).
        val srcStartCount = bb.getInt(srcStartStart)
        srcStartDataOffset = srcStartStart + 4

        val compileRowsIntCount = bb.getInt(compileRowsStart)
        rowsDataOffset = compileRowsStart + 4

        val groupStartCount = bb.getInt(flagGroupStartStart)
        groupStartDataOffset = flagGroupStartStart + 4

        // The leading u32 count of the group-token section is skipped and never read.
        groupTokensDataOffset = flagGroupTokensStart + 4

        stalenessSectionOffset = stalenessStart

        sourceCount = sources.count
        moduleCount = modules.count
        variantCount = variants.count
        moduleTypeCount = moduleTypes.count
        moduleDirCount = moduleDirs.count
        tokenCount = tokens.count
        // groupStart also holds count + 1 boundaries, so N entries describe N - 1 groups. A count
        // of 0 gives 0 groups instead of -1.
        flagGroupCount = maxOf(0, groupStartCount - 1)
        // Integer division drops any trailing partial row. For example, 13 ints give 2 rows.
        compileRowCount = compileRowsIntCount / COMPILE_ROW_INTS

        // This guarantees getSrcStart(sourceCount) reads the final end entry, which lookupAt and
        // the prefix helpers use as an upper bound.
        require(srcStartCount == sourceCount + 1) {
            "Corrupt srcStart count $srcStartCount for $sourceCount sources"
        }
    }

    /**
     * Look up the compile rows for [sourcePath].
     *
     * Multiple rows are returned when the same source is compiled more than once.
     *
     * @param sourcePath Path as stored in the index (leading `./` and backslashes
     *   are normalized).
     * @return All compile rows, or empty if the path is not in the index.
     */
    fun lookup(sourcePath: String): List<CompileRow> {
        val idx = findSourceIndex(sourcePath)
        return if (idx < 0) emptyList() else lookupAt(idx)
    }

    /**
     * Look up compile rows using a dense source index in `0 until` [sourceCount].
     */
    fun lookupAt(sourceIndex: Int): List<CompileRow> {
        require(sourceIndex in 0 until sourceCount) {
            "sourceIndex $sourceIndex out of bounds (0..<$sourceCount)"
        }
        // The path is decoded once and shared by every row of this source.
        val sourcePath = sources[sourceIndex]
        val rStart = getSrcStart(sourceIndex)
        val rEnd = getSrcStart(sourceIndex + 1)
        if (rEnd <= rStart) return emptyList()
        val out = ArrayList<CompileRow>(rEnd - rStart)
        var idx = rStart
        while (idx < rEnd) {
            out.add(decodeRow(sourcePath, idx))
            idx++
        }
        return out
    }

    /**
     * Return all source paths in the index, in index order.
     */
    fun allSources(): List<String> {
        val out = ArrayList<String>(sourceCount)
        var i = 0
        while (i < sourceCount) {
            out.add(sources[i])
            i++
        }
        return out
    }

    /**
     * All indexed paths ending in `.rs` (Rust sources).
     */
    fun rustSources(): List<String> {
        val out = ArrayList<String>()
        var i = 0
        while (i < sourceCount) {
            if (sources.endsWithAscii(i, ".rs")) {
                out.add(sources[i])
            }
            i++
        }
        return out
    }

    /**
     * Count non-`.rs` indexed paths under [dirPrefix] (directory-prefix match).
     */
    fun countSourcesWithPrefix(dirPrefix: String): Int {
        // The matches form one contiguous index range only because the source table is sorted by
        // unsigned UTF-8 bytes. The binary searches depend on that order.
        val (from, to) = prefixIndexRange(dirPrefix)
        var count = 0
        var i = from
        while (i < to) {
            if (!sources.endsWithAscii(i, ".rs")) {
                count++
            }
            i++
        }
        return count
    }

    /**
     * Collect all non-`.rs` indexed paths with [dirPrefix] (directory-prefix match).
     *
     * [dirPrefix] passes through the same normalization as other prefix helpers.
     *
     * @param maxResults Optional cap on result count.
     */
    @JvmOverloads
    fun sourcesWithPrefix(dirPrefix: String, maxResults: Int = Int.MAX_VALUE): List<String> {
        if (maxResults <= 0) return emptyList()
        val (from, to) = prefixIndexRange(dirPrefix)
        if (to <= from) return emptyList()
        val out = ArrayList<String>(minOf(to - from, maxResults))
        var i = from
        while (i < to && out.size < maxResults) {
            if (!sources.endsWithAscii(i, ".rs")) {
                out.add(sources[i])
            }
            i++
        }
        return out
    }

    /**
     * List non-`.rs` indexed sources directly inside [dir]; paths in deeper
     * subdirectories are skipped.
     *
     * @param dir Directory path prefix (repo-relative; trailing `/` optional).
     * @param maxResults Optional cap on result count.
     */
    @JvmOverloads
    fun sourcesInDirectory(
        dir: String,
        maxResults: Int = Int.MAX_VALUE,
    ): List<String> {
        if (maxResults <= 0) return emptyList()
        val normalizedDir = normalizeDirPrefix(dir)
        // This is the byte length, not the char length, because containsByteAfter counts bytes.
        // For example, "ä/" is 2 chars but 3 bytes.
        val prefixByteLen = normalizedDir.toByteArray(Charsets.UTF_8).size
        val (from, to) = prefixIndexRange(normalizedDir)
        if (to <= from) return emptyList()
        val out = ArrayList<String>()
        var i = from
        while (i < to && out.size < maxResults) {
            val isRust = sources.endsWithAscii(i, ".rs")
            if (!isRust) {
                // A '/' after the directory prefix means the path lies in a deeper subdirectory.
                if (!sources.containsByteAfter(i, prefixByteLen, '/'.code.toByte())) {
                    out.add(sources[i])
                }
            }
            i++
        }
        return out
    }

    /**
     * Return the row of the most common `(compilerToken, flagGroupId)` pair among
     * the non-`.rs` sources matching [dirPrefix] (directory-prefix match).
     *
     * Ties are broken by `(compilerToken, flagGroupId)` ascending.
     */
    fun mostCommonCompileRow(dirPrefix: String): CompileRow? {
        val bestRowIdx = findMostCommonRowIndex(dirPrefix)
        if (bestRowIdx < 0) return null

        // Materialize path by searching for the source containing this row index.
        // We know dirPrefix matches; scan from its lower bound to find srcIdx.
        val (from, to) = prefixIndexRange(dirPrefix)

        // Binary search for the source owning `bestRowIdx`.
        var lo = from
        var hi = to - 1
        while (lo < hi) {
            val mid = (lo + hi) ushr 1
            if (getSrcStart(mid + 1) > bestRowIdx) {
                hi = mid
            } else {
                lo = mid + 1
            }
        }
        val pathForRow = sources[lo]

        return decodeRow(pathForRow, bestRowIdx)
    }

    /**
     * Return the flag tokens of the flag group [flagGroupId].
     *
     * @param flagGroupId See [CompileRow.flagGroupId].
     */
    fun flagGroup(flagGroupId: Int): List<String> {
        require(flagGroupId in 0 until flagGroupCount) {
            "flagGroupId $flagGroupId out of bounds (0..<$flagGroupCount)"
        }
        // groupStart is a boundary array. The tokens of group g are the entries [groupStart[g],
        // groupStart[g+1]) of the group-token section.
        val gStart = bb.getInt(groupStartDataOffset + flagGroupId * 4)
        val gEnd = bb.getInt(groupStartDataOffset + (flagGroupId + 1) * 4)
        if (gEnd <= gStart) return emptyList()
        val out = ArrayList<String>(gEnd - gStart)
        var k = gStart
        while (k < gEnd) {
            val tokenId = bb.getInt(groupTokensDataOffset + k * 4)
            out.add(tokens[tokenId])
            k++
        }
        return out
    }

    /**
     * Source file metadata captured when the index was built, used for staleness
     * validation.
     */
    fun readTrackedFiles(): List<TrackedFile> = decodeStalenessTable(bb, stalenessSectionOffset)

    /** True when files are tracked and every tracked file matches its recorded size and mtime. */
    fun isFresh(): Boolean = checkTrackedFilesFresh(readTrackedFiles())

    /**
     * Nothing to release: the mapped buffer is freed only when it becomes unreachable.
     */
    override fun close() {
        // No-op: nothing to release.
    }

    // ── Private helpers ────────────────────────────────────────────────────

    private fun findSourceIndex(sourcePath: String): Int {
        val normalized = normalizeSourceLookup(sourcePath)
        val key = normalized.toByteArray(Charsets.UTF_8)
        val idx = sources.lowerBound(key)
        // lowerBound gives the first entry >= key, so an exact comparison confirms the path is
        // really present.
        return if (idx < sourceCount && sources.cmp(idx, key, prefix = false) == 0) idx else -1
    }

    private fun prefixIndexRange(dirPrefix: String): Pair<Int, Int> {
        val normalized = normalizeDirPrefix(dirPrefix)
        // An empty or all-slash prefix matches every source.
        if (normalized.isEmpty()) return 0 to sourceCount
        val key = normalized.toByteArray(Charsets.UTF_8)
        val from = sources.lowerBound(key)
        val to = sources.upperBoundPrefix(from, key)
        return from to to
    }


    /**
     * Shared reduction for [mostCommonCompileRow]: counts `(compilerToken, flagGroupId)`
     * pairs over the rows of non-`.rs` sources with [dirPrefix] and returns the first
     * row of the winning pair, or -1 when there is none.
     */
    private fun findMostCommonRowIndex(dirPrefix: String): Int {
        val (from, to) = prefixIndexRange(dirPrefix)
        if (to <= from) return -1

        // The whole prefix range has no rows, so there is nothing to count.
        val rStart = getSrcStart(from)
        val rEnd = getSrcStart(to)
        if (rEnd <= rStart) return -1

        // Count rows per (compilerToken, flagGroupId) pair and remember each pair's first row.
        val counts = HashMap<Long, Int>()
        val firstRowForPair = HashMap<Long, Int>()

        // The first counted row always wins, because its count of 1 beats bestCount 0, so the -1
        // start for bestKey is never compared.
        var bestKey = -1L
        var bestCount = 0
        var bestRow = -1

        var srcIdx = from
        while (srcIdx < to) {
            if (!sources.endsWithAscii(srcIdx, ".rs")) {
                val srcRowStart = getSrcStart(srcIdx)
                val srcRowEnd = getSrcStart(srcIdx + 1)
                var r = srcRowStart
                while (r < srcRowEnd) {
                    val rowAddr = rowsDataOffset + r * COMPILE_ROW_BYTES
                    val compilerId = bb.getInt(rowAddr + 16)
                    val groupId = bb.getInt(rowAddr + 20)
                    // The compiler id fills the high 32 bits and the group id the low 32 bits as
                    // unsigned, so comparing keys as Long orders by (compilerToken, flagGroupId)
                    // when compilerId is non-negative. Example: compiler 3, group 5 gives
                    // 0x0000000300000005.
                    val pairKey = (compilerId.toLong() shl 32) or (groupId.toLong() and 0xFFFFFFFFL)
                    val newCount = (counts[pairKey] ?: 0) + 1
                    counts[pairKey] = newCount
                    // Each pair keeps the row where it was first seen, so the returned row is the
                    // earliest occurrence of the winning pair in index order.
                    val firstRow = firstRowForPair.getOrPut(pairKey) { r }
                    // Switching on equal counts to the smaller key means the final winner has the
                    // highest count and, among equal counts, the smallest key, whichever order the
                    // rows arrive in.
                    if (newCount > bestCount || (newCount == bestCount && pairKey < bestKey)) {
                        bestCount = newCount
                        bestKey = pairKey
                        bestRow = firstRow
                    }
                    r++
                }
            }
            srcIdx++
        }
        return bestRow
    }

    private fun getSrcStart(index: Int): Int {
        return bb.getInt(srcStartDataOffset + index * 4)
    }

    /**
     * Row layout in bytes: module 0, variant 4, moduleType 8, moduleDir 12, compilerToken 16,
     * flagGroupId 20.
     */
    private fun decodeRow(sourcePath: String, rowIndex: Int): CompileRow {
        val rowAddr = rowsDataOffset + rowIndex * COMPILE_ROW_BYTES
        val moduleId = bb.getInt(rowAddr)
        val variantId = bb.getInt(rowAddr + 4)
        val moduleTypeId = bb.getInt(rowAddr + 8)
        val moduleDirId = bb.getInt(rowAddr + 12)
        val compilerTokenId = bb.getInt(rowAddr + 16)
        val flagGroupId = bb.getInt(rowAddr + 20)

        return CompileRow(
            source = sourcePath,
            module = modules[moduleId],
            variant = variants[variantId],
            moduleType = moduleTypes[moduleTypeId],
            moduleDir = moduleDirs[moduleDirId],
            compiler = tokens[compilerTokenId],
            flags = flagGroup(flagGroupId),
            flagGroupId = flagGroupId,
        )
    }

    private fun normalizeSourceLookup(path: String): String {
        // Backslashes are converted first so that ".\a" is also stripped. Repeated leading "./"
        // are removed, so "././a/b.c" becomes "a/b.c".
        var s = path.replace('\\', '/')
        while (s.startsWith("./")) {
            s = s.substring(2)
        }
        return s
    }

    private fun normalizeDirPrefix(dirPrefix: String): String {
        // Trimming and then appending '/' makes "foo" match "foo/x" but not "foobar/x". For
        // example, "/foo/" becomes "foo/".
        val s = normalizeSourceLookup(dirPrefix).trim('/')
        if (s.isEmpty()) return ""
        return "$s/"
    }

    /**
     * A string table: `[u32 count][(count+1) × u32 offsets][UTF-8 blob]`.
     * String *i* spans `blob[offsets[i]..offsets[i+1])`.
     */
    private class StringTableSection(
        private val bb: ByteBuffer,
        at: Int,
    ) {
        /**
         * The blob starts after count + 1 offsets. For example, count 3 gives 16 offset bytes, so
         * the blob begins at at + 20.
         */
        val count: Int = bb.getInt(at)
        private val offsBase: Int = at + 4
        private val blobBase: Int = offsBase + (count + 1) * 4

        fun offsetOf(index: Int): Int = bb.getInt(offsBase + index * 4)

        operator fun get(index: Int): String {
            val a = offsetOf(index)
            val b = offsetOf(index + 1)
            val len = b - a
            // A zero or negative span decodes as an empty string.
            if (len <= 0) return ""
            val bytes = ByteArray(len)
            bb.get(blobBase + a, bytes)
            return String(bytes, Charsets.UTF_8)
        }

        /** True when [target] appears at any byte offset ≥ [startRelOffset] in the string. */
        fun containsByteAfter(index: Int, startRelOffset: Int, target: Byte): Boolean {
            val a = offsetOf(index)
            val b = offsetOf(index + 1)
            // startRelOffset is measured in bytes from the start of this string.
            var pos = blobBase + a + startRelOffset
            val end = blobBase + b
            while (pos < end) {
                if (bb.get(pos) == target) return true
                pos++
            }
            return false
        }

        /** True when the string ends with the ASCII [suffix], compared byte by byte (case-sensitive). */
        fun endsWithAscii(index: Int, suffix: String): Boolean {
            val a = offsetOf(index)
            val b = offsetOf(index + 1)
            val entryLen = b - a
            // The suffix must be ASCII, so its char count equals its byte count.
            val suffixLen = suffix.length
            if (entryLen < suffixLen) return false
            val start = blobBase + b - suffixLen
            var k = 0
            while (k < suffixLen) {
                if (bb.get(start + k) != suffix[k].code.toByte()) return false
                k++
            }
            return true
        }

        fun cmp(
            index: Int,
            key: ByteArray,
            prefix: Boolean,
        ): Int {
            val a = offsetOf(index)
            val b = offsetOf(index + 1)
            val entryLen = b - a
            val keyLen = key.size
            val limit = minOf(entryLen, keyLen)
            var k = 0
            while (k < limit) {
                // Bytes are compared as unsigned values so the order agrees with UTF-8 byte order,
                // which a signed Byte comparison would break for non-ASCII.
                val d = (bb.get(blobBase + a + k).toInt() and 0xff) -
                    (key[k].toInt() and 0xff)
                if (d != 0) return d
                k++
            }
            // In prefix mode, an entry that starts with the key compares equal. Otherwise, when
            // the common bytes match, the shorter string sorts first.
            return if (prefix && entryLen >= keyLen) 0 else entryLen - keyLen
        }

        fun lowerBound(key: ByteArray): Int {
            var lo = 0
            var hi = count
            while (lo < hi) {
                val mid = (lo + hi) ushr 1
                if (cmp(mid, key, prefix = false) < 0) {
                    lo = mid + 1
                } else {
                    hi = mid
                }
            }
            return lo
        }

        fun upperBoundPrefix(
            fromIndex: Int,
            key: ByteArray,
        ): Int {
            var lo = fromIndex
            var hi = count
            while (lo < hi) {
                val mid = (lo + hi) ushr 1
                // Entries that sort before the key or start with it compare <= 0. The result is
                // the first entry past the block of entries sharing the prefix.
                if (cmp(mid, key, prefix = true) <= 0) {
                    lo = mid + 1
                } else {
                    hi = mid
                }
            }
            return lo
        }
    }

    companion object {
        const val MAGIC = 5641126089088123992L
        const val VERSION = 2

        // region Format constants

        /** Header: magic(8) + version(4); sections start at or after this offset. */
        private const val INDEX_HEADER_SIZE = 16

        /** Footer: 11 × u64 section offsets. */
        private const val SECTION_ARRAY_SIZE = 11 * 8

        /** Footer section offsets plus the trailing magic(8). */
        private const val INDEX_TRAILER_SIZE = SECTION_ARRAY_SIZE + 8

        private const val SEC_SRC_TABLE = 0
        private const val SEC_MODULE_TABLE = 1
        private const val SEC_VARIANT_TABLE = 2
        private const val SEC_MODULE_TYPE_TABLE = 3
        private const val SEC_MODULE_DIR_TABLE = 4
        private const val SEC_TOKEN_TABLE = 5
        private const val SEC_SRC_START = 6
        private const val SEC_COMPILE_ROWS = 7
        private const val SEC_FLAG_GROUP_START = 8
        private const val SEC_FLAG_GROUP_TOKENS = 9
        private const val SEC_STALENESS = 10

        /** 6 × u32: module, variant, moduleType, moduleDir, compilerToken, flagGroupId. */
        private const val COMPILE_ROW_INTS = 6

        /** Size of one CompileRow in bytes. */
        private const val COMPILE_ROW_BYTES = COMPILE_ROW_INTS * 4

        // endregion

        /**
         * Memory-maps [indexPath] read-only and returns a reader over the mapping.
         */
        @JvmStatic
        @Throws(IOException::class)
        fun open(indexPath: Path): CompileIndexReader {
            // A mapping stays valid after its channel is closed, so closing the channel here does
            // not invalidate the reader's buffer.
            FileChannel.open(indexPath, StandardOpenOption.READ).use { ch ->
                val mapped = ch.map(FileChannel.MapMode.READ_ONLY, 0, ch.size())
                return CompileIndexReader(buffer = mapped)
            }
        }

        /**
         * Check freshness of [indexPath] by reading only its staleness table;
         * false when the file is missing or cannot be read.
         */
        @JvmStatic
        fun isFresh(indexPath: Path): Boolean {
            // A missing file yields false without an exception. Any later failure is also reported
            // as false by the catch below.
            if (!java.nio.file.Files.isRegularFile(indexPath)) return false
            return try {
                val tracked = readTrackedFiles(indexPath)
                checkTrackedFilesFresh(tracked)
            } catch (_: Exception) {
                false
            }
        }

        /**
         * Read [TrackedFile] staleness entries from [indexPath] via `read`, bypassing mmap.
         */
        @JvmStatic
        @Throws(IOException::class)
        fun readTrackedFiles(indexPath: Path): List<TrackedFile> {
            FileChannel.open(indexPath, StandardOpenOption.READ).use { ch ->
                val size = ch.size()
                val minSize = (INDEX_HEADER_SIZE + INDEX_TRAILER_SIZE).toLong()
                if (size < minSize) throw IOException("Index file too small: $size bytes")

                // 16 header bytes are read, but only the magic and version are checked.
                val headerBuf = ByteBuffer.allocate(INDEX_HEADER_SIZE).order(ByteOrder.BIG_ENDIAN)
                readFully(ch, 0L, headerBuf)
                headerBuf.flip()
                val headerMagic = headerBuf.getLong()
                val version = headerBuf.getInt()
                if (headerMagic != MAGIC || version != VERSION) {
                    throw IOException("Invalid index header magic or version")
                }

                val footerStart = size - INDEX_TRAILER_SIZE
                val footerBuf = ByteBuffer.allocate(INDEX_TRAILER_SIZE).order(ByteOrder.BIG_ENDIAN)
                readFully(ch, footerStart, footerBuf)
                footerBuf.flip()

                // Trailer layout: 11 × u64 section offsets, then u64 magic.
                val stalenessOffset = footerBuf.getLong(SEC_STALENESS * 8)
                val trailerMagic = footerBuf.getLong(SECTION_ARRAY_SIZE)
                if (trailerMagic != MAGIC ||
                    stalenessOffset < INDEX_HEADER_SIZE ||
                    stalenessOffset > footerStart
                ) {
                    throw IOException("Invalid index trailer")
                }

                // The staleness section is taken to run up to the footer, so only that range is
                // read instead of mapping the whole file.
                val stalenessByteLen = (footerStart - stalenessOffset).toInt()
                val stalenessBuf = ByteBuffer.allocate(stalenessByteLen).order(ByteOrder.BIG_ENDIAN)
                readFully(ch, stalenessOffset, stalenessBuf)
                stalenessBuf.flip()
                return decodeStalenessTable(stalenessBuf, 0)
            }
        }

        private fun readFully(ch: FileChannel, offset: Long, dst: ByteBuffer) {
            var pos = offset
            while (dst.hasRemaining()) {
                // A positional read may transfer fewer bytes than requested, so reading repeats
                // until the buffer is full.
                val n = ch.read(dst, pos)
                if (n < 0) throw IOException("Unexpected EOF at $pos")
                pos += n.toLong()
            }
        }

        private const val MIN_TRACKED_FILE_ENTRY_BYTES = 4 + 8 + 8

        private fun decodeStalenessTable(
            buf: ByteBuffer,
            startOffset: Int,
        ): List<TrackedFile> {
            var pos = startOffset
            val count = buf.getInt(pos)
            pos += 4
            if (count <= 0) return emptyList()
            // The count is bounded before the list is allocated, because every entry takes at
            // least 20 bytes. For example, 100 remaining bytes allow at most 5 entries.
            if (count > (buf.limit() - pos) / MIN_TRACKED_FILE_ENTRY_BYTES) {
                throw IOException(
                    "Corrupt staleness table: $count entries in ${buf.limit() - pos} bytes",
                )
            }
            val out = ArrayList<TrackedFile>(count)
            repeat(count) {
                val pathLen = buf.getInt(pos)
                pos += 4
                val remaining = buf.limit() - pos
                // 16 bytes must remain after the path for the size and mtime longs.
                if (pathLen < 0 || pathLen > remaining - 16) {
                    throw IOException("Corrupt staleness table: path length $pathLen at offset $pos")
                }
                // Path bytes are padded to a multiple of 4. For example, pathLen 5 occupies 8
                // bytes.
                val paddedLen = (pathLen + 3) and 3.inv()
                if (paddedLen > remaining - 16) {
                    throw IOException("Corrupt staleness table: invalid entry length at offset $pos")
                }
                val pathBytes = ByteArray(pathLen)
                buf.get(pos, pathBytes)
                pos += paddedLen
                val sizeBytes = buf.getLong(pos)
                pos += 8
                val mtimeMillis = buf.getLong(pos)
                pos += 8
                out.add(
                    TrackedFile(String(pathBytes, Charsets.UTF_8), sizeBytes, mtimeMillis),
                )
            }
            return out
        }

        private fun checkTrackedFilesFresh(tracked: List<TrackedFile>): Boolean {
            // An index with no tracked files is never treated as fresh.
            if (tracked.isEmpty()) return false
            for (entry in tracked) {
                val filePath = java.nio.file.Path.of(entry.path)
                if (!java.nio.file.Files.exists(filePath)) return false
                val attrs = try {
                    java.nio.file.Files.readAttributes(
                        filePath,
                        java.nio.file.attribute.BasicFileAttributes::class.java,
                    )
                } catch (_: IOException) {
                    return false
                }
                if (attrs.size() != entry.sizeBytes) return false
                // mtime is compared at millisecond precision, matching what was recorded.
                if (attrs.lastModifiedTime().toMillis() != entry.mtimeMillis) return false
            }
            return true
        }
    }
}
