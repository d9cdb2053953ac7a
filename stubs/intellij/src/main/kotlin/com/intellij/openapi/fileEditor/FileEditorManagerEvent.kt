// Stand-in for the IntelliJ Platform's com.intellij.openapi.fileEditor.FileEditorManagerEvent: the editor selection
// moving from one file's editor to another's.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.vfs.VirtualFile

class FileEditorManagerEvent(
  val manager: FileEditorManager,
  val oldFile: VirtualFile?,
  val oldEditor: FileEditor?,
  val newFile: VirtualFile?,
  val newEditor: FileEditor?,
)
