package com.android.altlang.soong.psi.index

import com.android.altlang.soong.psi.BlueprintFile
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import kotlin.io.path.name

/**
 * The Android.bp files under the project folder (outside out/, .git, .repo, .idea), each parsed once per change of
 * its modification time; files that do not parse are left out.
 */
internal object BlueprintFiles {
  private val log = Logger.getInstance(BlueprintFiles::class.java)
  private val SKIPPED = setOf("out", ".git", ".repo", ".idea")
  private val parsed = ConcurrentHashMap<Path, Pair<Long, BlueprintFile?>>()

  fun all(project: Project): List<BlueprintFile> {
    val base = project.basePath?.let(Path::of)?.takeIf(Files::isDirectory) ?: return emptyList()
    val paths = Files.walk(base).use { walk ->
      walk.filter { it.name == "Android.bp" && base.relativize(it).none { part -> part.name in SKIPPED } }.sorted().toList()
    }
    return paths.mapNotNull { path -> LocalFileSystem.getInstance().findFileByNioFile(path)?.let { of(project, it) } }
  }

  fun of(project: Project, file: VirtualFile): BlueprintFile? {
    val path = file.toNioPath()
    val stamp = runCatching { Files.getLastModifiedTime(path).toMillis() }.getOrDefault(-1L)
    parsed[path]?.let { (seen, blueprint) -> if (seen == stamp && blueprint?.project == project) return blueprint }
    val blueprint = runCatching { BlueprintFile.parse(project, file) }.onFailure { log.warn("Skipping $path: ${it.message}") }.getOrNull()
    parsed[path] = stamp to blueprint
    return blueprint
  }
}
