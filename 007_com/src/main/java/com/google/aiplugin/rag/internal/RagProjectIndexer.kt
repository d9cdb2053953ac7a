package com.google.aiplugin.rag.internal

import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile

/**
 * Feeds the project's files to the active code index when the project opens: every file that is
 * not in a hidden folder or a build output and is smaller than [MAX_FILE_SIZE].
 */
class RagProjectIndexer : ProjectActivity {
  override suspend fun execute(project: Project) {
    val service = RagIndexerService.Provider.getService() ?: return
    if (!service.active) return
    val root = project.basePath?.let { LocalFileSystem.getInstance().findFileByPath(it) } ?: return
    indexTree(root) { service.index(it) }
  }

  private fun indexTree(dir: VirtualFile, index: (VirtualFile) -> Unit) {
    for (child in dir.children) {
      if (child.name.startsWith(".") || child.name == "build" || child.name == "out") continue
      if (child.isDirectory) indexTree(child, index)
      else if (child.toNioPath().toFile().length() < MAX_FILE_SIZE) index(child)
    }
  }

  companion object {
    const val MAX_FILE_SIZE = 1_000_000L
  }
}
