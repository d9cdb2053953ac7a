package com.android.altlang.cpp.lang

import com.android.altlang.cpp.lexer.CxxTokenTypes
import com.intellij.lang.BracePair
import com.intellij.lang.PairedBraceMatcher
import com.intellij.psi.PsiFile
import com.intellij.psi.tree.IElementType

/**
 * Pairs `() {} []` for editor brace matching and code folding.
 *
 * `{}` uses `structural = true` so IntelliJ treats braces as a code block for folding,
 * unmatched brace detection, and statement-level navigation.
 */
class CxxBraceMatcher : PairedBraceMatcher {

  override fun getPairs(): Array<BracePair> = PAIRS

  /**
   * Always true, so a closing brace may be paired in front of any following token type, including
   * when the context type is null.
   */
  override fun isPairedBracesAllowedBeforeType(lbraceType: IElementType, contextType: IElementType?): Boolean = true

  /**
   * The block is taken to start at the brace itself; no preceding header line is searched for.
   */
  override fun getCodeConstructStart(file: PsiFile?, openingBraceOffset: Int): Int = openingBraceOffset

  private companion object {
    val PAIRS = arrayOf(
      BracePair(CxxTokenTypes.LPAREN, CxxTokenTypes.RPAREN, false),
      BracePair(CxxTokenTypes.LBRACE, CxxTokenTypes.RBRACE, true),
      BracePair(CxxTokenTypes.LBRACKET, CxxTokenTypes.RBRACKET, false),
    )
  }
}
