package com.android.studio.ml.bot.action

import com.intellij.psi.PsiElement
import com.intellij.psi.SmartPointerManager
import com.intellij.psi.SmartPsiElementPointer

/** What one element's insertion gave: the offset after the inserted code, and the elements now in the file. */
data class InsertElementResult(val offset: Int, val elements: List<PsiElement>) {
  /** A pointer to the last inserted element. */
  val psiElementPointer: SmartPsiElementPointer<PsiElement>?
    get() = elements.lastOrNull()?.let { SmartPointerManager.createPointer(it) }
}
