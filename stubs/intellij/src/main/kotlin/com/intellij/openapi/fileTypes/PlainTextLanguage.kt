// Stand-in for the IntelliJ Platform's com.intellij.openapi.fileTypes.PlainTextLanguage: the language of plain text
// files.
package com.intellij.openapi.fileTypes

import com.intellij.lang.Language

class PlainTextLanguage private constructor() : Language("TEXT", "Plain text") {
  companion object {
    @JvmField val INSTANCE = PlainTextLanguage()
  }
}
