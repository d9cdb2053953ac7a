/*
 * Maps C/C++ lexer token types to editor colors through two shared instances that differ only in
 * the flag passed to CxxLexer. The editor lexes text with the lexer from highlightingLexer, then
 * calls getTokenHighlights for each token type. Both instances read the same companion KEYS table,
 * so they color any token type alike.
 */
package com.android.altlang.cpp.lang

import com.android.altlang.cpp.lexer.CxxLexer
import com.android.altlang.cpp.lexer.CxxTokenTypes
import com.intellij.lexer.Lexer
import com.intellij.openapi.editor.DefaultLanguageHighlighterColors
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.fileTypes.SyntaxHighlighterBase
import com.intellij.psi.tree.IElementType

/**
 * The constructor is private, so C and CXX are the only instances, and CxxSyntaxHighlighterFactory
 * picks between them.
 */
class CxxSyntaxHighlighter private constructor(private val cxx: Boolean) : SyntaxHighlighterBase() {
    companion object {
        @JvmField val C = CxxSyntaxHighlighter(cxx = false)
        @JvmField val CXX = CxxSyntaxHighlighter(cxx = true)

        /**
         * Each key has its own name and falls back to a platform default color, so a color scheme
         * can restyle C/C++ tokens separately while other schemes still show the default look.
         */
        @JvmField val KEYWORD = TextAttributesKey.createTextAttributesKey("CXX_KEYWORD", DefaultLanguageHighlighterColors.KEYWORD)
        @JvmField val DIRECTIVE = TextAttributesKey.createTextAttributesKey("CXX_DIRECTIVE", DefaultLanguageHighlighterColors.METADATA)
        @JvmField val HEADER_PATH = TextAttributesKey.createTextAttributesKey("CXX_HEADER_PATH", DefaultLanguageHighlighterColors.STRING)
        @JvmField val NUMBER = TextAttributesKey.createTextAttributesKey("CXX_NUMBER", DefaultLanguageHighlighterColors.NUMBER)
        @JvmField val STRING = TextAttributesKey.createTextAttributesKey("CXX_STRING", DefaultLanguageHighlighterColors.STRING)
        @JvmField val CHARACTER = TextAttributesKey.createTextAttributesKey("CXX_CHARACTER", DefaultLanguageHighlighterColors.STRING)
        @JvmField val LINE_COMMENT = TextAttributesKey.createTextAttributesKey("CXX_LINE_COMMENT", DefaultLanguageHighlighterColors.LINE_COMMENT)
        @JvmField val BLOCK_COMMENT = TextAttributesKey.createTextAttributesKey("CXX_BLOCK_COMMENT", DefaultLanguageHighlighterColors.BLOCK_COMMENT)
        @JvmField val OPERATOR = TextAttributesKey.createTextAttributesKey("CXX_OPERATOR", DefaultLanguageHighlighterColors.OPERATION_SIGN)
        @JvmField val PARENTHESES = TextAttributesKey.createTextAttributesKey("CXX_PARENTHESES", DefaultLanguageHighlighterColors.PARENTHESES)
        @JvmField val BRACES = TextAttributesKey.createTextAttributesKey("CXX_BRACES", DefaultLanguageHighlighterColors.BRACES)
        @JvmField val BRACKETS = TextAttributesKey.createTextAttributesKey("CXX_BRACKETS", DefaultLanguageHighlighterColors.BRACKETS)
        @JvmField val COMMA = TextAttributesKey.createTextAttributesKey("CXX_COMMA", DefaultLanguageHighlighterColors.COMMA)
        @JvmField val SEMICOLON = TextAttributesKey.createTextAttributesKey("CXX_SEMICOLON", DefaultLanguageHighlighterColors.SEMICOLON)

        /**
         * Several token types share one key: HASH is colored as an operator rather than as a
         * directive, and each bracket pair shares one key. Token types absent from this map get no
         * highlighting.
         */
        private val KEYS: Map<IElementType, TextAttributesKey> = mapOf(
            CxxTokenTypes.KEYWORD to KEYWORD,
            CxxTokenTypes.DIRECTIVE to DIRECTIVE,
            CxxTokenTypes.HEADER_PATH to HEADER_PATH,
            CxxTokenTypes.NUMBER to NUMBER,
            CxxTokenTypes.STRING to STRING,
            CxxTokenTypes.CHARACTER to CHARACTER,
            CxxTokenTypes.LINE_COMMENT to LINE_COMMENT,
            CxxTokenTypes.BLOCK_COMMENT to BLOCK_COMMENT,
            CxxTokenTypes.HASH to OPERATOR,
            CxxTokenTypes.OPERATOR to OPERATOR,
            CxxTokenTypes.LPAREN to PARENTHESES,
            CxxTokenTypes.RPAREN to PARENTHESES,
            CxxTokenTypes.LBRACE to BRACES,
            CxxTokenTypes.RBRACE to BRACES,
            CxxTokenTypes.LBRACKET to BRACKETS,
            CxxTokenTypes.RBRACKET to BRACKETS,
            CxxTokenTypes.COMMA to COMMA,
            CxxTokenTypes.SEMICOLON to SEMICOLON
        )
    }

    /**
     * A new CxxLexer is built on every access, so no lexer state carries over between highlighting
     * passes.
     */
    override val highlightingLexer: Lexer get() = CxxLexer(cxx)

    /**
     * pack turns a missing entry (null) into an empty array, so unmapped tokens keep plain text
     * color, while a mapped type yields a one-element array.
     */
    override fun getTokenHighlights(tokenType: IElementType): Array<TextAttributesKey> = pack(KEYS[tokenType])
}
