// Stand-in for the IntelliJ Platform's com.intellij.openapi.fileEditor.impl.text.TextEditorProvider: makes the text
// editor of a file.
package com.intellij.openapi.fileEditor.impl.text

import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

class TextEditorProvider private constructor() {
  fun createEditor(project: Project, file: VirtualFile): FileEditor =
    TextEditor.create(project, file) ?: error("${file.path} has no text document")

  companion object {
    private val instance = TextEditorProvider()

    @JvmStatic fun getInstance(): TextEditorProvider = instance
  }
}
