package com.android.tools.asfp.soong

import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CancellationException
import kotlin.io.path.relativeTo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/**
 * Finds target and relative link location tuples in [dir].
 *
 * Directories that are excluded, that are not directories or that lie outside of
 * [androidBuildTop] yield nothing. A symlinked directory whose real path lies inside
 * [androidBuildTop] yields a single pair; symlinks are not followed any further.
 *
 * Other directories are scanned recursively, one child directory at a time in parallel.
 *
 * Returns a list of (target, link location) pairs, both relative to [androidBuildTop].
 */
suspend fun CoroutineScope.scanSymlinkChildren(
  editor: ModuleEditor,
  dir: Path,
  androidBuildTop: Path,
  excludedPaths: Set<Path>,
): List<Pair<Path, Path>> {
  // Path.startsWith compares whole name elements, so "top2" does not match "top".
  // Files.isDirectory follows links, so a symlink to a directory passes.
  if (
    excludedPaths.contains(dir) || !Files.isDirectory(dir) || !dir.startsWith(androidBuildTop)
  )
    return emptyList()

  // A symlink is recorded and never descended into, so link cycles cannot cause endless recursion.
  if (Files.isSymbolicLink(dir)) {
    return try {
      // A broken or unreadable link throws IOException here and yields nothing.
      val realPath = dir.toRealPath()
      if (realPath.startsWith(androidBuildTop)) {
        listOf(realPath.relativeTo(androidBuildTop) to dir.relativeTo(androidBuildTop))
      } else emptyList()
    } catch (e: IOException) {
      emptyList() // swallow error
    }
  }

  // Child jobs are started inside use and awaited after the stream is closed.
  return try {
    Files.newDirectoryStream(dir)
      .use { stream ->
        stream
          .filter { !excludedPaths.contains(it) && Files.isDirectory(it) }
          .map { child -> async { editor.scanDirForSymlinks(androidBuildTop, child, excludedPaths) } }
      }
      .awaitAll()
      .flatten()
  } catch (e: Exception) {
    // Cancellation is rethrown so the coroutine stops; any other failure, including one from a
    // child, drops this whole directory.
    if (e is CancellationException) throw e else emptyList() // swallow other errors
  }
}
