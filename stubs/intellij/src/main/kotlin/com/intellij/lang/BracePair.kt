// Stand-in for the IntelliJ Platform's com.intellij.lang.BracePair: an opening and a closing token type that match.
package com.intellij.lang

import com.intellij.psi.tree.IElementType

class BracePair(val leftBraceType: IElementType, val rightBraceType: IElementType, val isStructural: Boolean)
