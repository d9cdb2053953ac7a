// Stand-in for the IntelliJ Platform's com.intellij.openapi.fileTypes.PlainTextFileType.
package com.intellij.openapi.fileTypes

object PlainTextFileType {
  @JvmField val INSTANCE: LanguageFileType = FileTypes.PLAIN_TEXT
}
