// Stand-in for the IntelliJ Platform's com.intellij.openapi.vfs.VirtualFileSystem.
package com.intellij.openapi.vfs

/** A file system whose files are found by path. */
abstract class VirtualFileSystem {
  abstract fun findFileByPath(path: String): VirtualFile?

  open fun refreshAndFindFileByPath(path: String): VirtualFile? = findFileByPath(path)
}
