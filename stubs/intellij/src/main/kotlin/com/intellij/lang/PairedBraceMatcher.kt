// Stand-in for the IntelliJ Platform's com.intellij.lang.PairedBraceMatcher (extension `lang.braceMatcher`): the brace
// pairs of a language.
package com.intellij.lang

import com.intellij.psi.PsiFile
import com.intellij.psi.tree.IElementType

interface PairedBraceMatcher {
  fun getPairs(): Array<BracePair>

  fun isPairedBracesAllowedBeforeType(lbraceType: IElementType, contextType: IElementType?): Boolean

  fun getCodeConstructStart(file: PsiFile?, openingBraceOffset: Int): Int
}
