// Stand-in for CIDR's com.jetbrains.cidr.lang.LanguageUtils: which files the C/C++ support takes (by their extension).
package com.jetbrains.cidr.lang

import com.intellij.openapi.vfs.VirtualFile

class LanguageUtils private constructor() {
  /** Whether [file] is a C, C++ or Objective-C source or header. */
  fun isSupportedFile(file: VirtualFile): Boolean = file.extension?.lowercase() in EXTENSIONS

  companion object {
    private val EXTENSIONS = setOf("c", "cc", "cpp", "cxx", "c++", "h", "hh", "hpp", "hxx", "h++", "inl", "m", "mm")
    private val instance = LanguageUtils()

    @JvmStatic
    fun getInstance(): LanguageUtils = instance
  }
}
