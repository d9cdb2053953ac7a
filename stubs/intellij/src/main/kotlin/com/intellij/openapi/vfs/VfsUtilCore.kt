// Stand-in for the IntelliJ Platform's com.intellij.openapi.vfs.VfsUtilCore.
package com.intellij.openapi.vfs

import java.io.File

object VfsUtilCore {
  @JvmStatic
  fun fileToUrl(file: File): String = VfsUtil.fileToUrl(file)

  @JvmStatic
  fun virtualToIoFile(file: VirtualFile): File = file.toNioPath().toFile()

  /** [file]'s path below [ancestor] with '/' separators, or null when it does not lie below it. */
  @JvmStatic
  fun getRelativePath(file: VirtualFile, ancestor: VirtualFile): String? {
    val a = ancestor.toNioPath()
    val f = file.toNioPath()
    return if (f.startsWith(a)) a.relativize(f).toString().replace(File.separatorChar, '/') else null
  }
}
