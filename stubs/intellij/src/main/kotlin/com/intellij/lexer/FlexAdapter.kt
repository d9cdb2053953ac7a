// Stand-in for the IntelliJ Platform's com.intellij.lexer.FlexAdapter: a [Lexer] over a [FlexLexer].
package com.intellij.lexer

import com.intellij.psi.tree.IElementType

/**
 * Reads each next token at once, unlike the platform's lazy adapter.
 */
open class FlexAdapter(val flex: FlexLexer) : Lexer {
  private var type: IElementType? = null
  private var buffer: CharSequence = ""

  override fun start(buffer: CharSequence) {
    this.buffer = buffer
    flex.reset(buffer, 0, buffer.length, 0)
    type = flex.advance()
  }

  override val tokenType: IElementType? get() = type

  override val tokenStart: Int get() = flex.getTokenStart()

  override val tokenEnd: Int get() = flex.getTokenEnd()

  override fun advance() {
    type = flex.advance()
  }
}
