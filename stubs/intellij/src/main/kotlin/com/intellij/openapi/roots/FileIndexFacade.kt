// Stand-in for the IntelliJ Platform's com.intellij.openapi.roots.FileIndexFacade: whether a file is the project's
// content (here: lies under the project's folder).
package com.intellij.openapi.roots

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.search.GlobalSearchScope

class FileIndexFacade private constructor(private val project: Project) {
  fun isInContent(file: VirtualFile): Boolean = GlobalSearchScope.projectScope(project).contains(file)

  /** The project's unloaded modules (this host unloads none). */
  val unloadedModuleDescriptions: Collection<com.intellij.openapi.module.UnloadedModuleDescription> get() = emptyList()

  companion object {
    @JvmStatic
    fun getInstance(project: Project): FileIndexFacade = FileIndexFacade(project)
  }
}
