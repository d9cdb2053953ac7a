// Stand-in for the IntelliJ Platform's com.intellij.openapi.roots.ProjectRootManager: the project's roots, read from
// the modules of its workspace model.
package com.intellij.openapi.roots

import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ex.ProjectRootManagerEx
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.backend.workspace.WorkspaceModel
import com.intellij.platform.workspace.jps.entities.ModuleEntity

abstract class ProjectRootManager(val project: Project) {
  /** The content roots of every module that exist on disk. */
  val contentRoots: Array<VirtualFile>
    get() = WorkspaceModel.getInstance(project).currentSnapshot.entities(ModuleEntity::class.java)
      .flatMap { it.contentRoots.asSequence() }
      .mapNotNull { LocalFileSystem.getInstance().findFileByNioFile(it.path) }
      .distinct().toList().toTypedArray()

  /** The index of the project's files. */
  val fileIndex: ProjectFileIndex get() = ProjectFileIndex.getInstance(project)

  /** The project's SDK (none until one is set). */
  var projectSdk: com.intellij.openapi.projectRoots.Sdk? = null

  companion object {
    @JvmStatic fun getInstance(project: Project): ProjectRootManager = ProjectRootManagerEx.getInstanceEx(project)
  }
}
