// Stand-in for the IntelliJ Platform's com.intellij.diff.editor.DiffEditorTabFilesManager: opens a diff file in an
// editor tab.
package com.intellij.diff.editor

import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

class DiffEditorTabFilesManager(private val project: Project) {
  fun showDiffFile(diffFile: VirtualFile, focusEditor: Boolean) {
    FileEditorManager.getInstance(project).openFile(diffFile, focusEditor)
  }

  companion object {
    @JvmStatic fun getInstance(project: Project): DiffEditorTabFilesManager = DiffEditorTabFilesManager(project)
  }
}
