// Stand-in for the IntelliJ Platform's com.intellij.openapi.fileTypes.LanguageFileType: the file type of a language's
// files; creating one makes it its language's associated file type.
package com.intellij.openapi.fileTypes

import com.intellij.lang.Language

abstract class LanguageFileType(val language: Language) : FileType {
  init {
    @Suppress("LeakingThis")
    Language.fileTypes.putIfAbsent(language.id, this)
  }

  override fun toString() = "FileType: $name"
}
