// Stand-in for the IntelliJ Platform's com.intellij.ide.highlighter.JavaFileType: the type of .java files.
package com.intellij.ide.highlighter

import com.intellij.lang.Language
import com.intellij.openapi.fileTypes.LanguageFileType

class JavaFileType private constructor() : LanguageFileType(Language.findLanguageByID("JAVA") ?: Language("JAVA", "Java")) {
  override val name = "JAVA"
  override val defaultExtension = "java"

  companion object {
    @JvmField val INSTANCE = JavaFileType()
  }
}
