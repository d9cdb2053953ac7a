// Stand-in for the IntelliJ Platform's com.intellij.openapi.vcs.FilePath: a file's path, whether or not the file exists.
package com.intellij.openapi.vcs

import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import java.io.File

class FilePath(val ioFile: File) {
  val path: String
    get() = ioFile.path

  val name: String
    get() = ioFile.name

  /** The file, when it exists. */
  val virtualFile: VirtualFile?
    get() = LocalFileSystem.getInstance().findFileByNioFile(ioFile.toPath())

  override fun toString() = path
}
