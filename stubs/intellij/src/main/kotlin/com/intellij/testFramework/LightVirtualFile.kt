// Stand-in for the IntelliJ Platform's com.intellij.testFramework.LightVirtualFile: a file that lives only in memory.
package com.intellij.testFramework

import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Path

open class LightVirtualFile(override val name: String, val content: CharSequence = "") : VirtualFile() {
  /** A file of [language]'s kind. */
  constructor(name: String, language: com.intellij.lang.Language, text: CharSequence) : this(name, text)

  /** A file of type [fileType]. */
  constructor(name: String, fileType: com.intellij.openapi.fileTypes.FileType?, text: CharSequence) : this(name, text)

  override val isInLocalFileSystem: Boolean get() = false

  override val isValid: Boolean get() = true

  override fun contentsToByteArray(): ByteArray = content.toString().toByteArray()

  override val path: String get() = "/$name"
  override val isDirectory: Boolean get() = false
  override val parent: VirtualFile? get() = null
  override val children: Array<VirtualFile> get() = emptyArray()

  override fun toNioPath(): Path = throw UnsupportedOperationException("$name lives in memory only")
}
