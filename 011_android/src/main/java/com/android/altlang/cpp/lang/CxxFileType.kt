package com.android.altlang.cpp.lang

import com.intellij.openapi.fileTypes.LanguageFileType
import javax.swing.Icon

object CxxFileType : LanguageFileType(CxxLanguage) {
  override fun getName(): String = "C/C++"

  override fun getDescription(): String = "C/C++ file"

  /**
   * Given without a leading dot; used when a new file of this type is created.
   */
  override fun getDefaultExtension(): String = "cpp"

  override fun getIcon(): Icon = CxxIcons.Cpp
}
