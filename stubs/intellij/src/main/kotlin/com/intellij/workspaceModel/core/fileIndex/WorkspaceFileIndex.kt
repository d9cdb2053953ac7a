// Stand-in for the IntelliJ Platform's com.intellij.workspaceModel.core.fileIndex.WorkspaceFileIndex: whether a file
// lies in a content root of the project's workspace model (and not in one of its excluded folders).
package com.intellij.workspaceModel.core.fileIndex

import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.backend.workspace.WorkspaceModel
import com.intellij.platform.workspace.jps.entities.ModuleEntity

@Service(Service.Level.PROJECT)
class WorkspaceFileIndex(private val project: Project) {
  fun isInContent(file: VirtualFile): Boolean {
    val path = file.toNioPath()
    return WorkspaceModel.getInstance(project).currentSnapshot.entities(ModuleEntity::class.java)
      .flatMap { it.contentRoots.asSequence() }
      .any { root -> path.startsWith(root.path) && root.excludedUrls.none { path.startsWith(it.url.toPath()) } }
  }

  companion object {
    @JvmStatic fun getInstance(project: Project): WorkspaceFileIndex = project.getService(WorkspaceFileIndex::class.java)
  }
}
