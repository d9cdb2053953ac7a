// Stand-in for the IntelliJ Platform's com.intellij.platform.backend.workspace.virtualFile: the file a workspace
// model url points at, or null when there is none.
package com.intellij.platform.backend.workspace

import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.workspace.storage.url.VirtualFileUrl

val VirtualFileUrl.virtualFile: VirtualFile?
  get() = LocalFileSystem.getInstance().findFileByNioFile(toPath())
