// Stand-in for the IntelliJ Platform's com.intellij.lexer.Lexer: walks a text token by token.
package com.intellij.lexer

import com.intellij.psi.tree.IElementType

interface Lexer {
  fun start(buffer: CharSequence)

  /** The current token's type; null at the end. */
  val tokenType: IElementType?

  val tokenStart: Int

  val tokenEnd: Int

  fun advance()
}
