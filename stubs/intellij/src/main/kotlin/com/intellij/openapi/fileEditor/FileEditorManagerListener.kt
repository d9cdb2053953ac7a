// Stand-in for the IntelliJ Platform's com.intellij.openapi.fileEditor.FileEditorManagerListener: told when the
// editor opens or closes a file (project listeners on FILE_EDITOR_MANAGER).
package com.intellij.openapi.fileEditor

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.messages.Topic

interface FileEditorManagerListener {
  /** Told first, with the file's editors, when the editor opens a file. */
  fun fileOpenedSync(source: FileEditorManager, file: VirtualFile, editorsWithProviders: List<com.intellij.openapi.fileEditor.ex.FileEditorWithProvider>) {}

  fun fileOpened(source: FileEditorManager, file: VirtualFile) {}

  fun fileClosed(source: FileEditorManager, file: VirtualFile) {}

  fun selectionChanged(event: FileEditorManagerEvent) {}

  companion object {
    @JvmField
    val FILE_EDITOR_MANAGER: Topic<FileEditorManagerListener> = Topic("file editor events", FileEditorManagerListener::class.java)
  }
}
