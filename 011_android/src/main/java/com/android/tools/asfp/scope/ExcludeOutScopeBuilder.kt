/*
 * Makes the project-wide and content scopes of a project leave out the build's out/ directory. The
 * default project, and folders with no build top, keep their scopes unchanged. The helpers at the
 * end locate out/ and test whether a file is inside it.
 */
package com.android.tools.asfp.scope

import com.android.tools.asfp.project.AsfpProjectMetadata
import com.android.tools.asfp.project.getAndroidBuildTopPath
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.psi.search.ProjectScopeBuilderImpl

@Suppress("UnstableApiUsage")
class ExcludeOutScopeBuilder(project: Project) : ProjectScopeBuilderImpl(project) {

  private fun excludeOut(scope: GlobalSearchScope): GlobalSearchScope {
    if (myProject.isDefault) return scope
    // As in ExcludeOutUseScopeOptimizer: without a build top (a folder that is no checkout) there is no out/ to exclude.
    if (AsfpProjectMetadata.getInstance(myProject).androidBuildTopPath == null) return scope
    return ExcludeOutDirectoryScope(myProject, scope)
  }

  override fun buildProjectScope(): GlobalSearchScope {
    return excludeOut(super.buildProjectScope())
  }

  override fun buildContentScope(): GlobalSearchScope {
    return excludeOut(super.buildContentScope())
  }
}

/**
 * Resolves out/ directly under the build top, so a build top B gives B/out.
 */
internal fun outDirectory(project: Project): String = getAndroidBuildTopPath(project).resolve("out").toString()

internal fun isIn(file: VirtualFile, outDir: String): Boolean {
  // True for out/ itself and for anything below it, compared by path string.
  return VfsUtilCore.isEqualOrAncestor(outDir, file.path)
}
