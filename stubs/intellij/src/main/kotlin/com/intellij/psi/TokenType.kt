// Stand-in for the IntelliJ Platform's com.intellij.psi.TokenType: the token types every lexer shares.
package com.intellij.psi

import com.intellij.psi.tree.IElementType

object TokenType {
  @JvmField val WHITE_SPACE = IElementType("WHITE_SPACE")
  @JvmField val BAD_CHARACTER = IElementType("BAD_CHARACTER")
}
