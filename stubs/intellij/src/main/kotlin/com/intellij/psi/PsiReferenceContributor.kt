// Stand-in for the IntelliJ Platform's com.intellij.psi.PsiReferenceContributor: registers reference providers
// (extension point com.intellij.psi.referenceContributor).
package com.intellij.psi

abstract class PsiReferenceContributor {
  abstract fun registerReferenceProviders(registrar: PsiReferenceRegistrar)
}
