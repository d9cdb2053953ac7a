// Stand-in for the IntelliJ Platform's com.intellij.openapi.fileEditor.impl.NonProjectFileWritingAccessProvider: the
// files outside the project that may be edited without asking (this host asks for none).
package com.intellij.openapi.fileEditor.impl

import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.ConcurrentHashMap

object NonProjectFileWritingAccessProvider {
  private val allowed = ConcurrentHashMap.newKeySet<VirtualFile>()

  @JvmStatic fun allowWriting(files: Iterable<VirtualFile>) {
    allowed += files
  }

  @JvmStatic fun isWriteAccessAllowed(file: VirtualFile): Boolean = file in allowed
}
