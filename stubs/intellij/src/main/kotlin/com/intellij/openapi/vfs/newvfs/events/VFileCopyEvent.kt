// Stand-in for the IntelliJ Platform's com.intellij.openapi.vfs.newvfs.events.VFileCopyEvent: a file copied into a
// folder under a name.
package com.intellij.openapi.vfs.newvfs.events

import com.intellij.openapi.vfs.VirtualFile

class VFileCopyEvent(val requestor: Any?, file: VirtualFile, val newParent: VirtualFile, val newChildName: String) : VFileEvent(file, false) {
  override val path: String get() = newParent.path + "/" + newChildName
}
