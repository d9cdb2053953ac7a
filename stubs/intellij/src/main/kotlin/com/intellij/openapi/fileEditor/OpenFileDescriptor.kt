// Stand-in for the IntelliJ Platform's com.intellij.openapi.fileEditor.OpenFileDescriptor: a place in a file to open.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.pom.Navigatable

class OpenFileDescriptor(val project: Project, val file: VirtualFile, val offset: Int) : Navigatable {
  constructor(project: Project, file: VirtualFile) : this(project, file, -1)

  /** At the 0-based [logicalLine] and [logicalColumn] of the file's text (-1: its start). */
  constructor(project: Project, file: VirtualFile, logicalLine: Int, logicalColumn: Int) :
    this(project, file, offsetOf(file, logicalLine, logicalColumn))

  private companion object {
    fun offsetOf(file: VirtualFile, line: Int, column: Int): Int {
      if (line < 0) return -1
      val lines = String(file.contentsToByteArray()).split('\n')
      return lines.take(line.coerceAtMost(lines.size)).sumOf { it.length + 1 } + column.coerceAtLeast(0)
    }
  }

  /** Opens the file in the project's editor tabs. */
  override fun navigate(requestFocus: Boolean) {
    FileEditorManager.getInstance(project).openFile(file, requestFocus)
  }

  override fun canNavigate(): Boolean = file.isValid
}
