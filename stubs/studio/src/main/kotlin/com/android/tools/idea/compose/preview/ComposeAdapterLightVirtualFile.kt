// Stand-in for the host's ComposeAdapterLightVirtualFile: the in-memory layout that hosts a preview of [originFile].
package com.android.tools.idea.compose.preview

import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Path

class ComposeAdapterLightVirtualFile(override val name: String, val content: String, val originFile: VirtualFile) : VirtualFile() {
  override val isInLocalFileSystem: Boolean get() = false
  /**
   * Always valid here, unlike IntelliJ's in-memory LightVirtualFile, which can be marked invalid.
   */
  override val isValid: Boolean get() = true
  override fun contentsToByteArray(): ByteArray = content.toByteArray()
  override val path: String get() = "/$name"
  override val isDirectory: Boolean get() = false
  override val parent: VirtualFile? get() = null
  override val children: Array<VirtualFile> get() = emptyArray()
  override fun toNioPath(): Path = throw UnsupportedOperationException("$name lives in memory only")
}
