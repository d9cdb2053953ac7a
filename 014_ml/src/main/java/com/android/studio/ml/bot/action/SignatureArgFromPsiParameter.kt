/*
 * Adapts a Java parameter to its type string as a (PsiParameter) -> CharSequence function.
 */
package com.android.studio.ml.bot.action

import com.intellij.psi.PsiParameter

private object SignatureArgFromPsiParameter : ((PsiParameter) -> CharSequence) {

  override fun invoke(p1: PsiParameter): CharSequence {
    return p1.getTypeString()
  }
}
