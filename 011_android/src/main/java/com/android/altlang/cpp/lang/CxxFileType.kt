/*
 * Singleton file type bound to CxxLanguage; new files default to the cpp extension and the Cpp
 * icon.
 */
package com.android.altlang.cpp.lang

import com.intellij.openapi.fileTypes.LanguageFileType
import javax.swing.Icon

object CxxFileType : LanguageFileType(CxxLanguage) {
  override val name: String = "C/C++"

  override val description: String = "C/C++ file"

  override val defaultExtension: String = "cpp"

  override val icon: Icon get() = CxxIcons.Cpp
}
