// Stand-in for the IntelliJ Platform's com.intellij.psi.PsiReferenceRegistrar: where a contributor registers its
// reference providers, each for the elements a pattern accepts.
package com.intellij.psi

import com.intellij.patterns.ElementPattern

class PsiReferenceRegistrar {
  internal val providers = mutableListOf<Pair<ElementPattern<*>, PsiReferenceProvider>>()

  fun <T : PsiElement> registerReferenceProvider(pattern: ElementPattern<T>, provider: PsiReferenceProvider) {
    providers += pattern to provider
  }
}
