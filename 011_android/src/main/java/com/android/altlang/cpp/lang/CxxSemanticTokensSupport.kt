/*
 * Chooses which files ask the LSP server for semantic tokens and turns each token type plus its
 * modifier list into an editor color key. A null key gives the token no semantic color, leaving
 * the lexer-based coloring visible. Types not matched in the when fall back to the library's
 * default mapping.
 */
package com.android.altlang.cpp.lang

import com.intellij.openapi.editor.DefaultLanguageHighlighterColors
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.platform.lsp.api.customization.LspSemanticTokensSupport
import com.intellij.psi.PsiFile

/**
 * Maps the LSP server's semantic token types and modifiers to editor text attributes.
 */
open class CxxSemanticTokensSupport : LspSemanticTokensSupport() {

  /**
   * Only files whose PSI language is CxxLanguage request tokens; any other file gets none.
   */
  override fun shouldAskServerForSemanticTokens(psiFile: PsiFile): Boolean =
    isCxxFile(psiFile)

  override fun getTextAttributesKey(
    tokenType: String,
    modifiers: List<String>,
  ): TextAttributesKey? {
    return when (tokenType) {
      "comment" -> DefaultLanguageHighlighterColors.BLOCK_COMMENT
      "function" -> {
        // Either modifier is enough: a function token with [definition] maps to
        // FUNCTION_DECLARATION, while one with no modifiers maps to FUNCTION_CALL.
        if (modifiers.contains("declaration") || modifiers.contains("definition"))
          DefaultLanguageHighlighterColors.FUNCTION_DECLARATION
        else
          DefaultLanguageHighlighterColors.FUNCTION_CALL
      }
      // label, unknown, modifier and bracket tokens all return null, so they get no semantic
      // color.
      LABEL -> null
      "macro" -> DefaultLanguageHighlighterColors.METADATA
      "type" -> {
        // A type carrying the deduced modifier gets no color; any other type is colored as a class
        // name.
        if (modifiers.contains(DEDUCED)) {
          null
        } else {
          DefaultLanguageHighlighterColors.CLASS_NAME
        }
      }
      CONCEPT -> DefaultLanguageHighlighterColors.CLASS_NAME
      UNKNOWN -> null
      "modifier" -> null
      BRACKET -> null
      "struct" -> DefaultLanguageHighlighterColors.CLASS_NAME
      "variable" -> {
        // globalScope or fileScope gives GLOBAL_VARIABLE; any other modifier set, including an
        // empty one, gives LOCAL_VARIABLE.
        if (modifiers.contains(GLOBAL_SCOPE) || modifiers.contains(FILE_SCOPE))
          DefaultLanguageHighlighterColors.GLOBAL_VARIABLE
        else
          DefaultLanguageHighlighterColors.LOCAL_VARIABLE
      }
      "typeParameter" -> DefaultLanguageHighlighterColors.CLASS_NAME
      else -> super.getTextAttributesKey(tokenType, modifiers)
    }
  }

  /**
   * The constants hold the token type and modifier strings compared in the when above; isCxxFile
   * is the language check behind shouldAskServerForSemanticTokens.
   */
  companion object {
    private const val CONCEPT = "concept"

    private const val BRACKET = "bracket"

    private const val LABEL = "label"

    private const val UNKNOWN = "unknown"

    private const val DEDUCED = "deduced"

    private const val GLOBAL_SCOPE = "globalScope"

    private const val FILE_SCOPE = "fileScope"

    fun isCxxFile(psiFile: PsiFile): Boolean = psiFile.language == CxxLanguage
  }
}
