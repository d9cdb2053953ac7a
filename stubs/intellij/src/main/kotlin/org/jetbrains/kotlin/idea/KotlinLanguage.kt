// Stand-in for the Kotlin plug-in's org.jetbrains.kotlin.idea.KotlinLanguage: the Kotlin language, id "kotlin".
package org.jetbrains.kotlin.idea

import com.intellij.lang.Language
import com.intellij.openapi.fileTypes.LanguageFileType

class KotlinLanguage private constructor() : Language("kotlin", "Kotlin") {
  override val associatedFileType: LanguageFileType get() = KotlinFileType.INSTANCE

  companion object {
    @JvmField val INSTANCE = KotlinLanguage()
  }
}
