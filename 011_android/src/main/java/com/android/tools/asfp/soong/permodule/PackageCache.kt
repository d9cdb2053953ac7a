package com.android.tools.asfp.soong.permodule

import com.android.tools.asfp.soong.writeAtomically

import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap

/**
 * Memoizes a manifest's package name keyed by file path, validated by `(lastModified, size)`. A
 * mismatch on either invalidates the entry, so touches and edits recompute.
 *
 * The on-disk file is a versioned TSV (`<mtime>\t<size>\t<package|->\t<path>`). On a missing,
 * malformed, or wrong-version file [load] returns an empty cache.
 */
class PackageCache private constructor(
    private val entries: MutableMap<Path, Entry>,
    private val loadedFrom: Path? = null,
) {

  constructor() : this(entries = ConcurrentHashMap<Path, Entry>())

  private val used = ConcurrentHashMap.newKeySet<Path>()

  @Volatile
  private var dirty = false

  internal data class Entry(val modified: Long, val size: Long, val packageName: String?)

  /** The number of cached entries. */
  internal val size: Int
    get() = entries.size

  /** Returns the cached entry for [file] when [modified] and [size] match, or null on a miss. */
  internal operator fun get(file: Path, modified: Long, size: Long): Entry? =
    entries[file]?.takeIf { it.modified == modified && it.size == size }?.also { used.add(file) }

  /** Records that the manifest at [file] declares [packageName], keyed by [modified]/[size]. */
  internal fun put(file: Path, modified: Long, size: Long, packageName: String?) {
    // Marking a new entry used keeps save from dropping it.
    used.add(file)
    entries[file] = Entry(modified, size, packageName)
    dirty = true
  }

  /**
   * Persists the entries used this run. Entries not looked up are dropped; an unchanged cache
   * loaded from [file] is left untouched.
   */
  fun save(file: Path) {
    // Skip the write only when nothing was put, the target is the loaded file, every entry was
    // looked up, and that file still exists.
    if (!dirty && file == loadedFrom && used.size == entries.size && Files.isRegularFile(file)) return
    file.writeAtomically { temp ->
      Files.newBufferedWriter(temp).use { out ->
        out.write(HEADER)
        out.write("\n")
        for ((path, entry) in entries) {
          if (path in used) {
            out.write(
              "${entry.modified}\t${entry.size}\t${entry.packageName ?: UNREADABLE}\t$path\n"
            )
          }
        }
      }
    }
  }

  companion object {
    private const val HEADER = "asfp-package-cache 1"
    private const val UNREADABLE = "-"

    /** Loads the cache at [file], or an empty cache when the file is absent, malformed or unreadable. */
    fun load(file: Path): PackageCache {
      val entries = ConcurrentHashMap<Path, Entry>()
      try {
        Files.newBufferedReader(file).use { reader ->
          val lines = reader.lineSequence().iterator()
          // Any other header yields an empty cache, so a format change needs a new version.
          if (!lines.hasNext() || lines.next() != HEADER) return PackageCache()
          while (lines.hasNext()) {
            val line = lines.next()
            // The limit keeps any tab inside the path in the last field.
            val fields = line.split('\t', limit = 4)
            // One bad line discards the whole file, not just that line.
            if (fields.size != 4) return PackageCache()
            val modified = fields[0].toLongOrNull() ?: return PackageCache()
            val size = fields[1].toLongOrNull() ?: return PackageCache()
            entries[Path.of(fields[3])] =
              Entry(modified, size, fields[2].takeUnless { it == UNREADABLE })
          }
        }
      } catch (e: IOException) {
        return PackageCache()
      } catch (e: RuntimeException) {
        // This also covers a path string that Path.of rejects.
        return PackageCache()
      }
      // Only a fully parsed file becomes loadedFrom, which allows save to skip an unchanged cache.
      return PackageCache(entries, file)
    }
  }
}
