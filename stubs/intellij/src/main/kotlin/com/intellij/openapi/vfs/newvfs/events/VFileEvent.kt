// Stand-in for the IntelliJ Platform's com.intellij.openapi.vfs.newvfs.events.VFileEvent: one change of a file.
package com.intellij.openapi.vfs.newvfs.events

import com.intellij.openapi.vfs.VirtualFile

open class VFileEvent(val file: VirtualFile?, val isFromSave: Boolean) {
  /** The path of the file the event is about. */
  open val path: String get() = file?.path.orEmpty()
}
