// Stand-in for the IntelliJ Platform's com.intellij.openapi.vfs.newvfs.events.VFileContentChangeEvent: a file's
// content changed.
package com.intellij.openapi.vfs.newvfs.events

import com.intellij.openapi.vfs.VirtualFile

class VFileContentChangeEvent(val requestor: Any?, file: VirtualFile, val oldModificationStamp: Long, val newModificationStamp: Long) :
  VFileEvent(file, false)
