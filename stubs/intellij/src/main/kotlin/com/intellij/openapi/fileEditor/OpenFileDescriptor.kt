// Stand-in for the IntelliJ Platform's com.intellij.openapi.fileEditor.OpenFileDescriptor: a place in a file to open.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.pom.Navigatable

class OpenFileDescriptor(val project: Project, val file: VirtualFile, val offset: Int) : Navigatable {
  constructor(project: Project, file: VirtualFile) : this(project, file, -1)

  /** The place at [line] and [column] (both from 0) of the file's text. */
  constructor(project: Project, file: VirtualFile, line: Int, column: Int) :
    this(project, file, String(file.contentsToByteArray()).lineSequence().take(line).sumOf { it.length + 1 } + column)

  /** Opens the file in the project's editor tabs. */
  override fun navigate(requestFocus: Boolean) {
    FileEditorManager.getInstance(project).openFile(file, requestFocus)
  }

  override fun canNavigate(): Boolean = file.isValid
}
