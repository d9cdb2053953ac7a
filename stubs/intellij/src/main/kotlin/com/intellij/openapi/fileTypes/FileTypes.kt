// Stand-in for the IntelliJ Platform's com.intellij.openapi.fileTypes.FileTypes: the plain text file type.
package com.intellij.openapi.fileTypes

import com.intellij.lang.Language

object FileTypes {
  @JvmField val PLAIN_TEXT: LanguageFileType = object : LanguageFileType(Language("TEXT", "Plain text")) {
    override val name = "PLAIN_TEXT"
    override val defaultExtension = "txt"
  }
}
