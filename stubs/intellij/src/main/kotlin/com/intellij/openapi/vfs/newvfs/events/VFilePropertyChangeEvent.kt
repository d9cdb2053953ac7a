// Stand-in for the IntelliJ Platform's com.intellij.openapi.vfs.newvfs.events.VFilePropertyChangeEvent: a file's
// property (its name, when renamed) changed.
package com.intellij.openapi.vfs.newvfs.events

import com.intellij.openapi.vfs.VirtualFile

class VFilePropertyChangeEvent(val requestor: Any?, file: VirtualFile, val propertyName: String, val oldValue: Any?, val newValue: Any?) :
  VFileEvent(file, false) {
  val oldPath: String = file.path

  val newPath: String
    get() = if (propertyName == VirtualFile.PROP_NAME) (file!!.parent?.path?.let { "$it/" } ?: "") + newValue else file!!.path
}
