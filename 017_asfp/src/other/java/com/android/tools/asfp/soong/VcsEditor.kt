/*
 * Builds the project's Git directory mappings from source roots. It maps the build top itself when
 * it holds a .git directory, and for each root under the build top it maps the nearest enclosing
 * directory below the top that holds one. The resulting list replaces all of the project's
 * existing mappings.
 */
package com.android.tools.asfp.soong

import com.intellij.openapi.project.Project
import com.intellij.openapi.vcs.ProjectLevelVcsManager
import com.intellij.openapi.vcs.VcsDirectoryMapping
import com.intellij.vcsUtil.VcsUtil
import java.nio.file.Path
import kotlin.io.path.isDirectory

const val GIT_DIR = ".git"
/**
 * Creates IntelliJ Project's Git mappings based on the content of the source roots
 */
class VcsEditor(
  private val project: Project,
  private val androidBuildTop: Path,
) {

  fun updateGitRoots(sourceRoots: Collection<Path>) {
    var vcsMappings: List<VcsDirectoryMapping> = listOf()
    val gitRootOfAndroidBuildTop = androidBuildTop.resolve(GIT_DIR)
    // Add AOSP's Git root, if it exists
    if (gitRootOfAndroidBuildTop.isDirectory()) {
      vcsMappings = VcsUtil.addMapping(vcsMappings, androidBuildTop.toString(), "Git")
    }
    // Add Git repositories within AOSP
    sourceRoots.filter { it.startsWith(androidBuildTop) }.forEach { fileUnderAOSP ->
      var potentialGitRepo = fileUnderAOSP
      // Walks up one parent at a time and stops before reaching the build top, which is handled
      // above; for example, top/a/b checks b and then a.
      while (potentialGitRepo != androidBuildTop) {
        if (potentialGitRepo.resolve(GIT_DIR).isDirectory()) {
          vcsMappings = VcsUtil.addMapping(vcsMappings, potentialGitRepo.toString(), "Git")
          // Only the innermost repository above each root is mapped.
          break
        }
        potentialGitRepo = potentialGitRepo.parent
      }
    }
    ProjectLevelVcsManager.getInstance(project).directoryMappings = vcsMappings
  }
}
