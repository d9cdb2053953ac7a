// Stand-in for CIDR's com.jetbrains.cidr.lang.CLanguageKind: C and C++.
package com.jetbrains.cidr.lang

enum class CLanguageKind(override val displayName: String) : OCLanguageKind {
  C("C"),
  CPP("C++"),
}
