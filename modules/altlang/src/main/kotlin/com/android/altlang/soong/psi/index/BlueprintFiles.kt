/*
 * Finds every Android.bp file under the project base directory with a file-tree walk and returns
 * their parsed trees, sorted by path. Parsing goes through a process-wide cache keyed by path that
 * keeps each file's modification time with its result. An unchanged file for the same project is
 * returned without being parsed again.
 */
package com.android.altlang.soong.psi.index

import com.android.altlang.soong.psi.BlueprintFile
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes
import java.util.concurrent.ConcurrentHashMap
import kotlin.io.path.name

/**
 * The Android.bp files under the project folder (outside out/, .git, .repo, .idea), each parsed once per change of
 * its modification time; files that do not parse are left out.
 */
internal object BlueprintFiles {
  private val log = Logger.getInstance(BlueprintFiles::class.java)
  private val SKIPPED = setOf("out", ".git", ".repo", ".idea")
  /**
   * Maps a path to its modification millis and the parse result, or null when the parse failed.
   */
  private val parsed = ConcurrentHashMap<Path, Pair<Long, BlueprintFile?>>()

  fun all(project: Project): List<BlueprintFile> {
    // With no base path, or one that is not a directory, the result is empty.
    val base = project.basePath?.let(Path::of)?.takeIf(Files::isDirectory) ?: return emptyList()
    val paths = mutableListOf<Path>()
    Files.walkFileTree(base, object : SimpleFileVisitor<Path>() {
      override fun preVisitDirectory(dir: Path, attrs: BasicFileAttributes): FileVisitResult =
        if (dir != base && dir.name in SKIPPED) FileVisitResult.SKIP_SUBTREE else FileVisitResult.CONTINUE
      override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
        if (file.name == "Android.bp") paths.add(file)
        return FileVisitResult.CONTINUE
      }
      // Unreadable entries are passed over, so they do not end the walk.
      override fun visitFileFailed(file: Path, exc: IOException): FileVisitResult = FileVisitResult.CONTINUE
      override fun postVisitDirectory(dir: Path, exc: IOException?): FileVisitResult = FileVisitResult.CONTINUE
    })
    paths.sort()
    return paths.mapNotNull { path -> LocalFileSystem.getInstance().findFileByNioFile(path)?.let { of(project, it) } }
  }

  fun of(project: Project, file: VirtualFile): BlueprintFile? {
    val path = file.toNioPath()
    // An unreadable time becomes -1, which still equals a cached -1.
    val stamp = runCatching { Files.getLastModifiedTime(path).toMillis() }.getOrDefault(-1L)
    // A cached null fails the project check, so a file that did not parse is parsed and logged
    // again on each call.
    parsed[path]?.let { (seen, blueprint) -> if (seen == stamp && blueprint?.project == project) return blueprint }
    val blueprint = runCatching { BlueprintFile.parse(project, file) }.onFailure { log.warn("Skipping $path: ${it.message}") }.getOrNull()
    parsed[path] = stamp to blueprint
    return blueprint
  }
}
