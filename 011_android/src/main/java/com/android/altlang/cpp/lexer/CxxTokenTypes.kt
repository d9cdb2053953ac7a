/*
 * Supplies the set of token element types for _CxxLexer through the _CxxLexer.TokenTypes
 * callbacks. CxxLexer passes this object into _CxxLexer, so the lexer can fetch each kind of token
 * (comments, directives, literals, punctuation) by calling the matching interface method.
 */
package com.android.altlang.cpp.lexer

import com.intellij.psi.tree.IElementType

object CxxTokenTypes : _CxxLexer.TokenTypes {
    @JvmField val LINE_COMMENT = CxxTokenType("LINE_COMMENT")
    @JvmField val BLOCK_COMMENT = CxxTokenType("BLOCK_COMMENT")
    @JvmField val DIRECTIVE = CxxTokenType("DIRECTIVE")
    @JvmField val HEADER_PATH = CxxTokenType("HEADER_PATH")
    @JvmField val KEYWORD = CxxTokenType("KEYWORD")
    @JvmField val IDENTIFIER = CxxTokenType("IDENTIFIER")
    @JvmField val NUMBER = CxxTokenType("NUMBER")
    @JvmField val STRING = CxxTokenType("STRING")
    @JvmField val CHARACTER = CxxTokenType("CHARACTER")
    @JvmField val HASH = CxxTokenType("HASH")
    @JvmField val OPERATOR = CxxTokenType("OPERATOR")
    @JvmField val LPAREN = CxxTokenType("LPAREN")
    @JvmField val RPAREN = CxxTokenType("RPAREN")
    @JvmField val LBRACE = CxxTokenType("LBRACE")
    @JvmField val RBRACE = CxxTokenType("RBRACE")
    @JvmField val LBRACKET = CxxTokenType("LBRACKET")
    @JvmField val RBRACKET = CxxTokenType("RBRACKET")
    @JvmField val COMMA = CxxTokenType("COMMA")
    @JvmField val SEMICOLON = CxxTokenType("SEMICOLON")

    /**
     * Each override returns the matching field above. The instance reached through the interface
     * is therefore the same object as the field, so identity comparisons of element types between
     * the two keep working.
     */
    override fun lineComment(): IElementType = LINE_COMMENT
    override fun blockComment(): IElementType = BLOCK_COMMENT
    override fun directive(): IElementType = DIRECTIVE
    override fun headerPath(): IElementType = HEADER_PATH
    override fun keyword(): IElementType = KEYWORD
    override fun identifier(): IElementType = IDENTIFIER
    override fun number(): IElementType = NUMBER
    override fun string(): IElementType = STRING
    override fun character(): IElementType = CHARACTER
    override fun hash(): IElementType = HASH
    override fun operator(): IElementType = OPERATOR
    override fun lparen(): IElementType = LPAREN
    override fun rparen(): IElementType = RPAREN
    override fun lbrace(): IElementType = LBRACE
    override fun rbrace(): IElementType = RBRACE
    override fun lbracket(): IElementType = LBRACKET
    override fun rbracket(): IElementType = RBRACKET
    override fun comma(): IElementType = COMMA
    override fun semicolon(): IElementType = SEMICOLON
}
