package com.android.altlang.cpp.lang

import com.intellij.lang.Language

/**
 * C/C++ **language** (IntelliJ `Language` id `C/C++`).
 */
object CxxLanguage : Language("C/C++") {

  override val displayName: String get() = "C/C++"

  /**
   * Keeps the object a singleton after deserialization, so identity checks against CxxLanguage
   * still hold.
   */
  private fun readResolve(): Any = CxxLanguage
}
