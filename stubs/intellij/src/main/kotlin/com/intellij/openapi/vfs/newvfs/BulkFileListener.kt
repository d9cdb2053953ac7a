// Stand-in for the IntelliJ Platform's com.intellij.openapi.vfs.newvfs.BulkFileListener.
package com.intellij.openapi.vfs.newvfs

import com.intellij.openapi.vfs.newvfs.events.VFileEvent

interface BulkFileListener {
  fun before(events: MutableList<out VFileEvent>) {}

  fun after(events: MutableList<out VFileEvent>) {}
}
