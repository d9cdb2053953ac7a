/*
 * Consulted for each file: a non-directory whose name is exactly module-info.java is given the
 * plain-text type, and returning null for every other file keeps its normal type.
 */
package com.android.tools.asfp.project

import androidx.compose.runtime.internal.StabilityInferred
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.fileTypes.PlainTextFileType
import com.intellij.openapi.fileTypes.impl.FileTypeOverrider
import com.intellij.openapi.vfs.VirtualFile

/** Overrider recognizing module-info.java files as plain text file type. */
@StabilityInferred(parameters = 1)
class AsfpFileTypeOverrider : FileTypeOverrider {
  override fun getOverriddenFileType(file: VirtualFile): FileType? {
    if (file.nameSequence.contentEquals("module-info.java") && !file.isDirectory) {
      return PlainTextFileType.INSTANCE
    }
    return null
  }
}
