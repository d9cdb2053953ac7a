// Stand-in for the IntelliJ Platform's com.intellij.openapi.vfs.VirtualFileWrapper: a file that may not exist yet, and
// its virtual file once it does.
package com.intellij.openapi.vfs

import java.io.File

class VirtualFileWrapper(val file: File) {
  val virtualFile: VirtualFile?
    get() = LocalFileSystem.getInstance().findFileByNioFile(file.toPath())
}
