// Stand-in for the IntelliJ Platform's com.intellij.openapi.fileEditor.FileEditorManager: the files open in a project's
// editor tabs (this host has no editor: they are kept in the list).
package com.intellij.openapi.fileEditor

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

@Service(Service.Level.PROJECT)
class FileEditorManager(val project: Project) {
  private val files = mutableListOf<VirtualFile>()

  val openFiles: Array<VirtualFile>
    get() = files.toTypedArray()

  fun openFile(file: VirtualFile, focusEditor: Boolean): List<Any> {
    if (file !in files) {
      files += file
      com.intellij.platform.lsp.api.LspServerManager.getInstance(project).fileOpened(file)
    }
    return emptyList()
  }

  fun openFile(file: VirtualFile): List<Any> = openFile(file, true)

  fun closeFile(file: VirtualFile) {
    files -= file
  }

  fun isFileOpen(file: VirtualFile?): Boolean = file != null && file in files

  companion object {
    @JvmStatic fun getInstance(project: Project): FileEditorManager = project.service()
  }
}
