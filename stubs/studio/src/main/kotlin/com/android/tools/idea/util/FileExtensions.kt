// Stand-in for the IDE's FileExtensions (toIoFile, in the form Java callers use).
package com.android.tools.idea.util

import com.intellij.openapi.vfs.VirtualFile
import java.io.File

object FileExtensions {
  @JvmStatic fun toIoFile(file: VirtualFile): File = file.toIoFile()
}
