@file:JvmName("PackageReaderKt")

package com.android.tools.asfp.soong.permodule

import com.android.tools.asfp.soong.parallelMap

import java.nio.file.Path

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
