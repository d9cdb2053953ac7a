/*
 * Wraps a search scope and drops any file at or below the build top's out/ directory.
 */
package com.android.tools.asfp.scope

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.search.DelegatingGlobalSearchScope
import com.intellij.psi.search.GlobalSearchScope

class ExcludeOutDirectoryScope(project: Project, baseScope: GlobalSearchScope) :
  DelegatingGlobalSearchScope(baseScope) {

  /**
   * Resolved on the first contains call, not at construction.
   */
  private val outDir by lazy { outDirectory(project) }

  override fun contains(file: VirtualFile): Boolean {
    return super.contains(file) && !isIn(file, outDir)
  }
}
