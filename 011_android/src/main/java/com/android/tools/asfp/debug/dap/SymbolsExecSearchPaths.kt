package com.android.tools.asfp.debug.dap

import androidx.compose.runtime.internal.StabilityInferred
import com.intellij.openapi.progress.ProgressManager
import java.io.IOException
import java.io.InputStream
import java.nio.file.DirectoryIteratorException
import java.nio.file.DirectoryStream
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.attribute.BasicFileAttributes
import java.util.concurrent.ConcurrentHashMap
import kotlin.collections.ArrayDeque
import kotlin.io.path.extension

/** Builds an executable search-path list from a symbols directory. */
@StabilityInferred(parameters = 1)
internal object SymbolsExecSearchPaths {
  enum class Bitness {
    BIT_64,
    NEUTRAL,
    BIT_32,
  }

  private const val NINJA_LOG = ".ninja_log"

  /** Name of the build-ID index directory under a symbols root. */
  const val BUILD_ID_DIR = ".build-id"

  private class CacheEntry(
    val rootMtime: Long,
    val ninjaLogMtime: Long,
    val ninjaLogSize: Long,
    val paths: List<Path>,
  )

  // Keyed on (symbolsRoot, prefer64Bit).
  private data class CacheKey(val symbolsRoot: Path, val prefer64Bit: Boolean)

  private val cache = ConcurrentHashMap<CacheKey, CacheEntry>()

  private val ELF_MAGIC = byteArrayOf(0x7F, 'E'.code.toByte(), 'L'.code.toByte(), 'F'.code.toByte())

  // Exact (or *"64") directory names that denote a 64-bit path.
  private val DIRS_64_BIT =
    setOf("lib64", "nativetest64", "benchmarktest64", "arm64", "x86_64", "riscv64")

  // Exact (or *"32") directory names that denote a 32-bit path.
  private val DIRS_32_BIT =
    setOf("lib", "lib32", "nativetest", "nativetest32", "benchmarktest", "benchmarktest32", "arm", "x86")

  // File extensions that are skipped without reading the file header.
  private val NON_ELF_EXTENSIONS: Set<String> = setOf(
    "apex", "apk", "art", "bat", "bp", "bprof", "bz2", "cfg", "cil", "conf", "css",
    "csv", "dex", "gif", "gz", "html", "jar", "jpeg", "jpg", "js", "json", "lic",
    "lz4", "map", "md", "mk", "notice", "oat", "odex", "otf", "pb", "pem", "png",
    "prof", "prop", "py", "pyc", "rc", "sh", "svg", "sym", "te", "ttf", "txt",
    "vdex", "webp", "xml", "xz", "yaml", "yml", "zip", "zst",
  )

  // Returns (mtime, size) of the nearest .ninja_log among at most five parents of [symbolsRoot].
  private fun findNinjaLog(symbolsRoot: Path): Pair<Long, Long>? {
    var dir = symbolsRoot.parent
    /**
     * Checks the parent and up to four further ancestors, stopping early at the filesystem root.
     */
    repeat(5) {
      val current = dir ?: return null
      val p = current.resolve(NINJA_LOG)
      val attrs = readAttributesFollowingLinks(p)
      if (attrs != null && attrs.isRegularFile) {
        return attrs.lastModifiedTime().toMillis() to attrs.size()
      }
      dir = current.parent
    }
    return null
  }

  fun of(symbolsRoot: Path): List<Path> = of(symbolsRoot, true, Files::newDirectoryStream)

  fun of(symbolsRoot: Path, prefer64Bit: Boolean): List<Path> =
    of(symbolsRoot, prefer64Bit, Files::newDirectoryStream)

  fun of(symbolsRoot: Path, openDirectory: (Path) -> DirectoryStream<Path>): List<Path> =
    of(symbolsRoot, true, openDirectory)

  /**
   * Returns the directories directly holding ELF files under [symbolsRoot], ordered by bitness
   * preference. Empty when [symbolsRoot] is not a directory, has a [BUILD_ID_DIR] directory, or
   * holds no ELF files.
   */
  fun of(
    symbolsRoot: Path,
    prefer64Bit: Boolean,
    openDirectory: (Path) -> DirectoryStream<Path>,
    statDirectory: (Path) -> BasicFileAttributes? = ::readAttributesFollowingLinks,
  ): List<Path> {
    val rootAttrs = statDirectory(symbolsRoot) ?: return emptyList()
    if (!rootAttrs.isDirectory) return emptyList()
    // A root with a build-ID index gets no search-path list.
    if (statDirectory(symbolsRoot.resolve(BUILD_ID_DIR))?.isDirectory == true) return emptyList()

    val rootMtime = rootAttrs.lastModifiedTime().toMillis()
    // With no .ninja_log found, both values are 0, so the cached result stays valid for as long as
    // the root's own mtime is unchanged.
    val (logMtime, logSize) = findNinjaLog(symbolsRoot) ?: (0L to 0L)
    val key = CacheKey(symbolsRoot, prefer64Bit)
    cache[key]?.let {
      // Root mtime changes only when its direct entries change, so the ninja log's mtime and size
      // are what catch rebuilt files deeper down.
      if (it.rootMtime == rootMtime && it.ninjaLogMtime == logMtime && it.ninjaLogSize == logSize) {
        return it.paths
      }
    }

    val paths = walk(symbolsRoot, prefer64Bit, openDirectory, statDirectory)
    // Concurrent callers may both walk the tree; the last write wins and both results are valid.
    cache[key] = CacheEntry(rootMtime, logMtime, logSize, paths)
    return paths
  }

  /** Drops cached results for [symbolsRoot] (or all roots when null). */
  fun invalidate(symbolsRoot: Path? = null) {
    // Removes the entries for both prefer64Bit values of this root.
    if (symbolsRoot != null) cache.keys.removeIf { it.symbolsRoot == symbolsRoot } else cache.clear()
  }

  /** Clears all cached results. */
  fun invalidateAll() = invalidate(null)

  /** Clears all cached results. */
  internal fun clearCache() = invalidate()

  // Iterative depth-first walk from [symbolsRoot] collecting the directories that directly
  // contain an ELF file. Symlinked directories are not descended into; children are pushed
  // in reverse of their bitness-aware order so they are visited in that order.
  private fun walk(
    symbolsRoot: Path,
    prefer64Bit: Boolean,
    openDirectory: (Path) -> DirectoryStream<Path>,
    statDirectory: (Path) -> BasicFileAttributes?,
  ): List<Path> {
    // Keeps discovery order, which the stable sort below preserves within each rank.
    val out = LinkedHashSet<Path>()
    val stack = ArrayDeque<Path>()
    stack.addFirst(symbolsRoot)
    val childOrder = Comparator<Path> { a, b -> compareChildDirs(a, b, prefer64Bit) }
    while (stack.isNotEmpty()) {
      // Throws if the surrounding progress is cancelled, ending a long walk without caching a
      // result.
      ProgressManager.checkCanceled()
      val dir = stack.removeFirst()
      // The root was already checked in of(); other entries are checked again, following links, so
      // ones that vanished or changed type since listing are skipped.
      if (dir != symbolsRoot && statDirectory(dir)?.isDirectory != true) continue
      val entries = try {
        // toList() drains the stream before the use block closes it; iteration errors surface as
        // DirectoryIteratorException.
        openDirectory(dir).use { it.toList() }
      } catch (_: IOException) {
        continue
      } catch (_: DirectoryIteratorException) {
        continue
      } catch (_: SecurityException) {
        continue
      }
      var isSymbolsDir = false
      val subdirs = mutableListOf<Path>()
      for (child in entries) {
        // NOFOLLOW_LINKS classifies a symlink-to-directory as a symlink rather than
        // a directory, so it is not walked into.
        val attrs = child.readAttributesNoFollowingLinks() ?: continue
        if (attrs.isDirectory) {
          subdirs.add(child)
          continue
        }
        // Once one ELF file has marked this directory, the remaining files are not opened, but
        // subdirectories are still collected.
        if (isSymbolsDir) continue
        // For a symlink, check the file it points to.
        val fileAttrs = if (attrs.isSymbolicLink) readAttributesFollowingLinks(child) else attrs
        if (fileAttrs == null || !fileAttrs.isRegularFile) continue
        // Skip files too short for the magic or with a known non-ELF extension.
        if (fileAttrs.size() < ELF_MAGIC.size || child.hasNonElfExtension()) continue
        if (child.isElf()) {
          out.add(dir)
          isSymbolsDir = true
        }
      }
      subdirs.sortWith(childOrder)
      for (i in subdirs.indices.reversed()) stack.addFirst(subdirs[i])
    }
    // Stable sort by bitness rank, keeping walk order within a rank.
    return out.sortedBy { bitnessRank(pathBitness(symbolsRoot, it), prefer64Bit) }
  }

  // Classifies a single path segment by its name.
  private fun classifySegment(name: String): Bitness =
    when {
      // Exact names are checked before the suffix rule, so "lib" and "arm" still count as 32-bit;
      // 64 is tested first.
      name in DIRS_64_BIT || name.endsWith("64") -> Bitness.BIT_64
      name in DIRS_32_BIT || name.endsWith("32") -> Bitness.BIT_32
      else -> Bitness.NEUTRAL
    }

  /**
   * With prefer64Bit, 64-bit ranks 0, neutral 1 and 32-bit 2; without it, 64-bit and 32-bit swap.
   */
  fun bitnessRank(bitness: Bitness, prefer64Bit: Boolean): Int =
    when (bitness) {
      Bitness.BIT_64 -> if (prefer64Bit) 0 else 2
      Bitness.NEUTRAL -> 1
      Bitness.BIT_32 -> if (prefer64Bit) 2 else 0
    }

  private fun compareChildDirs(a: Path, b: Path, prefer64Bit: Boolean): Int {
    // A path with no file name becomes "", which classifies as NEUTRAL.
    val nameA = a.fileName?.toString().orEmpty()
    val nameB = b.fileName?.toString().orEmpty()
    val rankA = bitnessRank(classifySegment(nameA), prefer64Bit)
    val rankB = bitnessRank(classifySegment(nameB), prefer64Bit)
    // Ties fall back to name order, so the result does not depend on directory-stream order.
    return if (rankA != rankB) rankA.compareTo(rankB) else nameA.compareTo(nameB)
  }

  fun pathBitness(symbolsRoot: Path, dir: Path): Bitness {
    // Segments are read relative to the root, so names in the root's own path never count, and the
    // first non-neutral segment wins. For example, root/system/lib64/hw is BIT_64, but
    // root/lib/arm64 is BIT_32 because "lib" comes first.
    val rel = if (dir.startsWith(symbolsRoot)) symbolsRoot.relativize(dir) else dir
    for (segment in rel) {
      val bitness = classifySegment(segment.toString())
      if (bitness != Bitness.NEUTRAL) return bitness
    }
    return Bitness.NEUTRAL
  }

  private fun Path.readAttributesNoFollowingLinks(): BasicFileAttributes? =
    try {
      Files.readAttributes(this, BasicFileAttributes::class.java, LinkOption.NOFOLLOW_LINKS)
    } catch (_: IOException) {
      null
    } catch (_: SecurityException) {
      null
    }

  private fun readAttributesFollowingLinks(path: Path): BasicFileAttributes? =
    try {
      Files.readAttributes(path, BasicFileAttributes::class.java)
    } catch (_: IOException) {
      null
    } catch (_: SecurityException) {
      null
    }

  private fun Path.hasNonElfExtension(): Boolean =
    extension.lowercase() in NON_ELF_EXTENSIONS

  private fun Path.isElf(): Boolean =
    try {
      Files.newInputStream(this).use { input ->
        input.readMagic().contentEquals(ELF_MAGIC)
      }
    } catch (_: IOException) {
      false
    } catch (_: SecurityException) {
      false
    }

  // Bounded read: readNBytes returns fewer bytes at end of stream and, unlike
  // InputStream.read(), keeps reading across short reads.
  private fun InputStream.readMagic(): ByteArray = readNBytes(ELF_MAGIC.size)
}
