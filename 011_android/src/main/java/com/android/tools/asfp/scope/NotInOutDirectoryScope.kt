/*
 * A project-wide search scope that accepts every file except those at or below out/, counting both
 * module content and libraries as searched.
 */
package com.android.tools.asfp.scope

import com.intellij.openapi.module.Module
import com.intellij.openapi.module.UnloadedModuleDescription
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.FileIndexFacade
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.search.GlobalSearchScope

class NotInOutDirectoryScope(private val project: Project) : GlobalSearchScope(project) {

  private val outDir by lazy { outDirectory(project) }

  override fun contains(file: VirtualFile): Boolean {
    return !isIn(file, outDir)
  }

  override fun isSearchInModuleContent(aModule: Module): Boolean = true

  override fun isSearchInLibraries(): Boolean = true

  override fun getUnloadedModulesBelongingToScope(): Collection<UnloadedModuleDescription> {
    // Reports all of the project's unloaded modules as belonging to this scope.
    return FileIndexFacade.getInstance(project).unloadedModuleDescriptions
  }

  override fun getDisplayName(): String = "All places except out/"

  /**
   * Equality and hash depend on the project alone, so two instances for one project count as the
   * same scope.
   */
  override fun equals(other: Any?) = other is NotInOutDirectoryScope && other.project == project

  override fun calcHashCode() = project.hashCode()

  override fun toString() = "NotInOutDirectoryScope"
}
