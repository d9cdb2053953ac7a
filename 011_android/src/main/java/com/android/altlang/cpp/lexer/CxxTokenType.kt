/*
 * Token element type tagged with CxxLanguage and named by debugName.
 */
package com.android.altlang.cpp.lexer

import com.android.altlang.cpp.lang.CxxLanguage
import com.intellij.psi.tree.IElementType

class CxxTokenType(debugName: String) : IElementType(debugName, CxxLanguage)
