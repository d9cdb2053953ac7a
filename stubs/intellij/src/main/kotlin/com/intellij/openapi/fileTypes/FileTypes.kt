// Stand-in for the IntelliJ Platform's com.intellij.openapi.fileTypes.FileTypes: the plain text file type.
package com.intellij.openapi.fileTypes

object FileTypes {
  @JvmField val PLAIN_TEXT: LanguageFileType = object : LanguageFileType(PlainTextLanguage.INSTANCE), PlainTextLikeFileType {
    override val name = "PLAIN_TEXT"
    override val defaultExtension = "txt"
  }
}
