// Stand-in for the IDE's implementation of AiExcludeService (a project service): a file outside the project's folder
// is NOT_IN_PROJECT_OR_VCS; one that a `.aiexclude` file in its folder or a folder above it (within the project) names
// by a glob pattern, relative to that folder, is EXCLUDED_BY_AIEXCLUDE; any other is ALLOWED. Ignore files are not read.
package com.android.tools.idea.studiobot

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.Path

class AiExcludeServiceImpl(private val project: Project) : AiExcludeService {
  override fun getExclusionStatus(file: VirtualFile): AiExcludeService.ExclusionStatus = getExclusionStatus(file.toNioPath())

  override fun getExclusionStatus(filePath: Path): AiExcludeService.ExclusionStatus {
    val root = project.basePath?.let { Path.of(it).toAbsolutePath().normalize() }
    val path = filePath.toAbsolutePath().normalize()
    if (root == null || !path.startsWith(root)) return AiExcludeService.ExclusionStatus.NOT_IN_PROJECT_OR_VCS
    var folder: Path? = path.parent
    while (folder != null && folder.startsWith(root)) {
      val rules = folder.resolve(".aiexclude")
      if (Files.isRegularFile(rules)) {
        val relative = folder.relativize(path)
        val excluded = Files.readAllLines(rules).map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }.any { pattern ->
          val glob = FileSystems.getDefault().getPathMatcher("glob:" + pattern.removePrefix("/"))
          glob.matches(relative) || glob.matches(relative.fileName) || (0 until relative.nameCount).any { glob.matches(relative.subpath(0, it + 1)) }
        }
        if (excluded) return AiExcludeService.ExclusionStatus.EXCLUDED_BY_AIEXCLUDE
      }
      folder = folder.parent
    }
    return AiExcludeService.ExclusionStatus.ALLOWED
  }
}
