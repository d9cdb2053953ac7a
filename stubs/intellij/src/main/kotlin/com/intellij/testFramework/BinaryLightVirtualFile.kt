// Stand-in for the IntelliJ Platform's com.intellij.testFramework.BinaryLightVirtualFile: a file held in memory.
package com.intellij.testFramework

import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Path

class BinaryLightVirtualFile(override val name: String, val content: ByteArray) : VirtualFile() {
  override val path: String = "/$name"
  override val isDirectory = false
  override val parent: VirtualFile? = null
  override val children: Array<VirtualFile> = emptyArray()

  override fun toNioPath(): Path = throw UnsupportedOperationException("$name is held in memory")
}
