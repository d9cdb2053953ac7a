package com.android.altlang.soong

import com.intellij.lang.Language
import com.intellij.openapi.fileTypes.LanguageFileType

/** The file type of Soong's Android.bp files (their language is "Blueprint"). */
open class BlueprintFileType protected constructor() : LanguageFileType(Language.findLanguageByID("Blueprint") ?: Language("Blueprint")) {
  override val name: String = "Blueprint"
  override val description: String = "Android.bp (Soong Blueprint)"
  override val defaultExtension: String = "bp"

  /** The one instance. */
  companion object Util : BlueprintFileType()
}
