// Stand-in for the IntelliJ Platform's com.intellij.openapi.fileTypes.FileTypeManager: the file type of a name or an
// extension, among the language file types created so far (plain text when none claims it).
package com.intellij.openapi.fileTypes

import com.intellij.lang.Language

open class FileTypeManager {
  fun getFileTypeByExtension(extension: String): FileType =
    Language.fileTypes.values.firstOrNull { it.defaultExtension.equals(extension, ignoreCase = true) } ?: FileTypes.PLAIN_TEXT

  companion object {
    private val instance = FileTypeManager()

    @JvmStatic fun getInstance(): FileTypeManager = instance
  }
}
