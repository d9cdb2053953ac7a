// Stand-in for CIDR's com.jetbrains.cidr.lang.OCLanguageKind: the language a source file is compiled as.
package com.jetbrains.cidr.lang

interface OCLanguageKind {
  val displayName: String

  /** Whether the kind is C++ (or a C++ dialect). */
  val isCpp: Boolean
    get() = displayName.startsWith("C++")
}
