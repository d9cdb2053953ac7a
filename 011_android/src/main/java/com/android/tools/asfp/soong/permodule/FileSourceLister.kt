package com.android.tools.asfp.soong.permodule

import com.android.tools.asfp.soong.JVM_SOURCE_EXTENSIONS
import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes
import kotlin.io.path.extension

/**
 * [SourceFileLister] that walks the repo on disk, listing JVM source files under a directory as paths
 * relative to the build top and skipping the directories in `skip` whole.
 */
class FileSourceLister(private val buildTop: Path) : SourceFileLister {

  override fun sourcesUnder(dir: Path, skip: Set<Path>): List<Path> {
    val root = buildTop.resolve(dir)
    // A missing dir, or a path that isn't a directory, yields an empty list rather than an error.
    if (!Files.isDirectory(root)) return emptyList()
    val found = mutableListOf<Path>()
    try {
      Files.walkFileTree(root, object : SimpleFileVisitor<Path>() {
        override fun preVisitDirectory(candidate: Path, attrs: BasicFileAttributes) = when {
          // Skip entries are build-top-relative. The walk root is never skipped, even if listed.
          candidate != root && buildTop.relativize(candidate) in skip -> FileVisitResult.SKIP_SUBTREE
          else -> FileVisitResult.CONTINUE
        }

        override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
          // Results are build-top-relative, like the skip set.
          if (file.extension in JVM_SOURCE_EXTENSIONS) found.add(buildTop.relativize(file))
          return FileVisitResult.CONTINUE
        }

        // An unreadable entry is passed over, so one failure doesn't end the walk.
        override fun visitFileFailed(file: Path, exc: IOException) = FileVisitResult.CONTINUE
      })
    } catch (_: IOException) {
      // Return what was walked so far.
    }
    return found
  }
}
