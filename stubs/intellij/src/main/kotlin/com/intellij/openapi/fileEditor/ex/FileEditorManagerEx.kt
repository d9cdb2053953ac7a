// Stand-in for the IntelliJ Platform's com.intellij.openapi.fileEditor.ex.FileEditorManagerEx: the project's editor
// windows ([splitters]); this host opens no split editor windows, so there are none to join.
package com.intellij.openapi.fileEditor.ex

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.impl.EditorsSplitters
import com.intellij.openapi.project.Project

@Service(Service.Level.PROJECT)
class FileEditorManagerEx(@Suppress("unused") val project: Project) {
  val splitters = EditorsSplitters()

  fun unsplitAllWindow() {}

  companion object {
    @JvmStatic fun getInstanceEx(project: Project): FileEditorManagerEx = project.service()
  }
}
