// Stand-in for the IntelliJ Platform's com.intellij.openapi.vfs.newvfs.events.VFileDeleteEvent: a file deleted.
package com.intellij.openapi.vfs.newvfs.events

import com.intellij.openapi.vfs.VirtualFile

class VFileDeleteEvent(val requestor: Any?, file: VirtualFile) : VFileEvent(file, false)
