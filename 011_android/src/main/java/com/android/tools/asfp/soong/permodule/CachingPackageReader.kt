package com.android.tools.asfp.soong.permodule

import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.BasicFileAttributes
import java.util.concurrent.TimeUnit

/**
 * Decorates a [PackageReader] with a [PackageCache], keyed by each file's mtime and size: lookups stat
 * the file and return the cached package only when both match, so a changed file is always re-read.
 * A file that can't be statted can't be cached, and its result isn't recorded — so a missing or
 * out-of-tree path always reaches the delegate, which decides what it means.
 */
class CachingPackageReader(
  private val delegate: PackageReader,
  private val buildTop: Path,
  val cache: PackageCache = PackageCache(),
  private val threads: Int = 8,
) : PackageReader {

  override fun packageOf(file: Path): String? = packagesOf(listOf(file))[file]

  override fun packagesOf(files: Collection<Path>): Map<Path, String?> {
    val stats = mapFiles(files, threads = threads, process = ::stat)
    val known = HashMap<Path, String?>(files.size * 2)
    // A hit needs a successful stat plus matching mtime and size. Every other file goes to the
    // delegate in one batch.
    val misses = files.filterTo(ArrayList()) { file ->
      val hit = stats[file]?.let { cache.get(file, it.first, it.second) }
      if (hit != null) { known[file] = hit.packageName; false } else true
    }
    val fresh = delegate.packagesOf(misses)
    misses.forEach { file ->
      val pkg = fresh[file]
      known[file] = pkg
      // Files that couldn't be statted get no entry and reach the delegate every time. A null
      // package is cached like any other result.
      stats[file]?.let { cache.put(file, it.first, it.second, pkg) }
    }
    // Keys are exactly the input files, in their order.
    return files.associateWith { known[it] }
  }

  private fun stat(file: Path): Pair<Long, Long>? = try {
    val attrs = Files.readAttributes(buildTop.resolve(file), BasicFileAttributes::class.java)
    // Nanoseconds keep sub-second edits apart where the filesystem records them.
    attrs.lastModifiedTime().to(TimeUnit.NANOSECONDS) to attrs.size()
  } catch (_: IOException) {
    null
  }
}
