// Stand-in for the IntelliJ Platform's com.intellij.openapi.fileTypes.impl.FileTypeOverrider.
package com.intellij.openapi.fileTypes.impl

import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.vfs.VirtualFile

/** Gives [file] another type than its name says, or null to leave it. */
interface FileTypeOverrider {
  fun getOverriddenFileType(file: VirtualFile): FileType?
}
