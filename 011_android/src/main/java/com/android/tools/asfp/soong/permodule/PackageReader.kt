package com.android.tools.asfp.soong.permodule

import com.android.tools.asfp.soong.parallelMap
import java.nio.file.Path

/** Reads the package that Java and Kotlin source files declare. */
interface PackageReader {
  /** The package [file] declares, "" for the default package, or null when it cannot be read. */
  fun packageOf(file: Path): String?

  /** [packageOf] for each of [files]. */
  fun packagesOf(files: Collection<Path>): Map<Path, String?>
}

/** The chunk size handed to [parallelMap]. */
private const val CHUNK = 256

/** Runs [transform] on each of [files] in parallel and returns the results keyed by file. */
fun <T> mapFiles(
  files: Collection<Path>,
  threads: Int,
  process: (Path) -> T,
): Map<Path, T> {
  val list = files.toList()
  // Zip pairs by position, so results must come back in input order.
  return list.zip(list.parallelMap(CHUNK, threads, process)).toMap()
}
