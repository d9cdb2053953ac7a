// Stand-in for the Kotlin plug-in's visitor helpers (org.jetbrains.kotlin.psi): a visitor of one kind of declaration.
@file:JvmName("KtVisitorsKt")
package org.jetbrains.kotlin.psi

import com.intellij.psi.PsiElement
import com.intellij.psi.PsiElementVisitor

/** A visitor that hands each `fun` declaration it visits to [block]. */
fun namedFunctionVisitor(block: (KtNamedFunction) -> Unit): PsiElementVisitor = object : PsiElementVisitor() {
  override fun visitElement(element: PsiElement) {
    if (element is KtNamedFunction) block(element)
  }
}
