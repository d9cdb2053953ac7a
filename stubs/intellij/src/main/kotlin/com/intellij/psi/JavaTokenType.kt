// Stand-in for the IntelliJ Platform's com.intellij.psi.JavaTokenType: the kinds of Java tokens.
package com.intellij.psi

import com.intellij.psi.tree.IElementType

object JavaTokenType {
  @JvmField val IDENTIFIER = IElementType("IDENTIFIER")

  @JvmField val LBRACE = IElementType("LBRACE")
}
