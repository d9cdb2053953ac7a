// Stand-in for the IntelliJ Platform's com.intellij.build.FileNavigatable: goes to a place in a file.
package com.intellij.build

import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.pom.Navigatable

class FileNavigatable(private val project: Project, val filePosition: FilePosition) : Navigatable {
  override fun navigate(requestFocus: Boolean) {
    LocalFileSystem.getInstance().refreshAndFindFileByNioFile(filePosition.file.toPath())?.let {
      FileEditorManager.getInstance(project).openFile(it, requestFocus)
    }
  }

  override fun canNavigate(): Boolean = filePosition.file.isFile
}
