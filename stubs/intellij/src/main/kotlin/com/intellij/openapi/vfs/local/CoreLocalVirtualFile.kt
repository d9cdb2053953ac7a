// Stand-in for the IntelliJ Platform's com.intellij.openapi.vfs.local.CoreLocalVirtualFile.
package com.intellij.openapi.vfs.local

import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.listDirectoryEntries

/** A file on disk. */
class CoreLocalVirtualFile(private val file: Path) : VirtualFile() {
  override val name: String get() = file.fileName?.toString() ?: ""

  override val path: String get() = file.toString().replace('\\', '/')

  /**
   * Read from the disk at each call, unlike the platform's VFS, which answers from its cached
   * snapshot until refreshed.
   */
  override val isDirectory: Boolean get() = Files.isDirectory(file)

  override val parent: VirtualFile? get() = file.parent?.let(::CoreLocalVirtualFile)

  override val children: Array<VirtualFile>
    get() = if (isDirectory) file.listDirectoryEntries().sorted().map(::CoreLocalVirtualFile).toTypedArray() else emptyArray()

  override fun toNioPath(): Path = file

  override fun equals(other: Any?) = other is CoreLocalVirtualFile && other.file == file

  override fun hashCode() = file.hashCode()
}
