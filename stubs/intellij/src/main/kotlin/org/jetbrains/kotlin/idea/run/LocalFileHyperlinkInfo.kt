// Stand-in for the Kotlin plug-in's org.jetbrains.kotlin.idea.run.LocalFileHyperlinkInfo: a console link that opens a
// local file (this host's editor list has no caret, so [line] and [column] are kept only).
package org.jetbrains.kotlin.idea.run

import com.intellij.execution.filters.HyperlinkInfo
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem

class LocalFileHyperlinkInfo(val path: String, val line: Int, val column: Int) : HyperlinkInfo {
  override fun navigate(project: Project) {
    LocalFileSystem.getInstance().findFileByPath(path)?.let { FileEditorManager.getInstance(project).openFile(it) }
  }
}
