// Stand-in for the IntelliJ Platform's com.intellij.openapi.vfs.newvfs.BulkFileListenerBackgroundable: a file change
// listener called off the event dispatch thread.
package com.intellij.openapi.vfs.newvfs

interface BulkFileListenerBackgroundable : BulkFileListener
