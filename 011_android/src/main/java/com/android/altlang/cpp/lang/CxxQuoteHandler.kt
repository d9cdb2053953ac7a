package com.android.altlang.cpp.lang

import com.android.altlang.cpp.lexer.CxxTokenTypes
import com.intellij.codeInsight.editorActions.SimpleTokenSetQuoteHandler

/**
 * Quote pairing for C/C++ string and character literals.
 */
class CxxQuoteHandler : SimpleTokenSetQuoteHandler(CxxTokenTypes.STRING, CxxTokenTypes.CHARACTER)
