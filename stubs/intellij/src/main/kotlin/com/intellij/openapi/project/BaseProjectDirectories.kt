// Stand-in for the IntelliJ Platform's com.intellij.openapi.project.BaseProjectDirectories: the folders a project
// was opened on, from the project's service (BaseProjectDirectoriesImpl, or a plug-in's replacement of it); the
// project's folder when none is registered.
package com.intellij.openapi.project

import com.intellij.openapi.vfs.VirtualFile

abstract class BaseProjectDirectories(protected val project: Project) {
  abstract val baseDirectories: Set<VirtualFile>

  companion object {
    @JvmStatic
    fun getBaseDirectories(project: Project): Set<VirtualFile> =
      project.getService(BaseProjectDirectories::class.java)?.baseDirectories ?: setOf(project.baseDir)
  }
}
