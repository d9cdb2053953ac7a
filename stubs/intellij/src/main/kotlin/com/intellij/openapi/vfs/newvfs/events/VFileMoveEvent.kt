// Stand-in for the IntelliJ Platform's com.intellij.openapi.vfs.newvfs.events.VFileMoveEvent: a file moved into
// another folder.
package com.intellij.openapi.vfs.newvfs.events

import com.intellij.openapi.vfs.VirtualFile

class VFileMoveEvent(val requestor: Any?, file: VirtualFile, val newParent: VirtualFile) : VFileEvent(file, false) {
  val oldParent: VirtualFile? = file.parent

  val oldPath: String = file.path

  val newPath: String get() = newParent.path + "/" + file!!.name
}
