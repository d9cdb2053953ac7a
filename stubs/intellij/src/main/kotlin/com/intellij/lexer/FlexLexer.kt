// Stand-in for the IntelliJ Platform's com.intellij.lexer.FlexLexer: the interface of a JFlex-generated lexer.
package com.intellij.lexer

import com.intellij.psi.tree.IElementType

interface FlexLexer {
  fun yybegin(state: Int)

  fun yystate(): Int

  fun getTokenStart(): Int

  fun getTokenEnd(): Int

  /** The next token's type, or null at the end. */
  fun advance(): IElementType?

  fun reset(buf: CharSequence, start: Int, end: Int, initialState: Int)
}
