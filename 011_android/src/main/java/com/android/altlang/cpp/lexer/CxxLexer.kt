/*
 * Adapts _CxxLexer to the platform Lexer API, handing it CxxTokenTypes and the cxx flag.
 */
package com.android.altlang.cpp.lexer

import com.intellij.lexer.FlexAdapter

class CxxLexer(cxx: Boolean) : FlexAdapter(_CxxLexer(CxxTokenTypes, cxx))
