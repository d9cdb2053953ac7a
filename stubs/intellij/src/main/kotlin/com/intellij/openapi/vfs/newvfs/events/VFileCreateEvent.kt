// Stand-in for the IntelliJ Platform's com.intellij.openapi.vfs.newvfs.events.VFileCreateEvent: a file or folder
// made in a folder under a name.
package com.intellij.openapi.vfs.newvfs.events

import com.intellij.openapi.vfs.VirtualFile

class VFileCreateEvent(val requestor: Any?, val parent: VirtualFile, val childName: String, val isDirectory: Boolean) : VFileEvent(null, false) {
  override val path: String get() = parent.path + "/" + childName
}
