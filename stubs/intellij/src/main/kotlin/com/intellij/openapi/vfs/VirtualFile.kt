// Stand-in for the IntelliJ Platform's com.intellij.openapi.vfs.VirtualFile.
package com.intellij.openapi.vfs

import java.nio.file.Path

/** A file or folder of a file system. */
abstract class VirtualFile {
  abstract val name: String

  /** The path, with '/' separators. */
  abstract val path: String

  abstract val isDirectory: Boolean

  abstract val parent: VirtualFile?

  abstract val children: Array<VirtualFile>

  abstract fun toNioPath(): Path

  override fun toString() = "VirtualFile($path)"
}
