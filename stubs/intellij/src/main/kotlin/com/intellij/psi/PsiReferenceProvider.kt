// Stand-in for the IntelliJ Platform's com.intellij.psi.PsiReferenceProvider: gives an element references that its own
// PSI does not have.
package com.intellij.psi

import com.intellij.util.ProcessingContext

abstract class PsiReferenceProvider {
  abstract fun getReferencesByElement(element: PsiElement, context: ProcessingContext): Array<PsiReference>
}
