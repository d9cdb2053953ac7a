// Stand-in for the Kotlin plug-in's org.jetbrains.kotlin.idea.KotlinFileType: the type of .kt files.
package org.jetbrains.kotlin.idea

import com.intellij.openapi.fileTypes.LanguageFileType

class KotlinFileType private constructor() : LanguageFileType(KotlinLanguage.INSTANCE) {
  override val name = "Kotlin"
  override val defaultExtension = "kt"

  companion object {
    @JvmField val INSTANCE = KotlinFileType()
  }
}
