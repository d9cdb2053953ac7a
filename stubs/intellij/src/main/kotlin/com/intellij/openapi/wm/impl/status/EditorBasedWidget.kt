// Stand-in for the IntelliJ Platform's com.intellij.openapi.wm.impl.status.EditorBasedWidget: a status bar widget of a
// project that follows its selected editor; installing it connects to the project's message bus for its listeners.
package com.intellij.openapi.wm.impl.status

import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.wm.StatusBar
import com.intellij.openapi.wm.StatusBarWidget
import com.intellij.util.messages.MessageBusConnection

abstract class EditorBasedWidget protected constructor(protected val project: Project) : StatusBarWidget {
  protected var statusBar: StatusBar? = null
    private set

  /** The file of the project's selected editor, if any. */
  protected val selectedFile: VirtualFile?
    get() = FileEditorManager.getInstance(project).let { it.selectedEditor?.file ?: it.selectedTextEditor?.virtualFile }

  override fun install(statusBar: StatusBar) {
    this.statusBar = statusBar
    registerCustomListeners(project.messageBus.connect(this))
  }

  protected open fun registerCustomListeners(connection: MessageBusConnection) {}
}
