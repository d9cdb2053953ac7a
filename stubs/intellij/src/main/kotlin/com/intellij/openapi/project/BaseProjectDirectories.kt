// Stand-in for the IntelliJ Platform's com.intellij.openapi.project.BaseProjectDirectories: the folders a project
// was opened on (this host opens one).
package com.intellij.openapi.project

import com.intellij.openapi.vfs.VirtualFile

object BaseProjectDirectories {
  @JvmStatic
  fun getBaseDirectories(project: Project): Set<VirtualFile> = setOf(project.baseDir)
}
