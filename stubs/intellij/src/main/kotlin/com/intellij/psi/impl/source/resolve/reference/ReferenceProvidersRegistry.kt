// Stand-in for the IntelliJ Platform's com.intellij.psi.impl.source.resolve.reference.ReferenceProvidersRegistry: the
// references that the registered contributors' providers give an element.
package com.intellij.psi.impl.source.resolve.reference

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiReference
import com.intellij.psi.PsiReferenceContributor
import com.intellij.psi.PsiReferenceRegistrar
import com.intellij.util.ProcessingContext

object ReferenceProvidersRegistry {
  private val registrar by lazy {
    PsiReferenceRegistrar().also { registrar ->
      ExtensionPointName<PsiReferenceContributor>("com.intellij.psi.referenceContributor").extensionList
        .forEach { it.registerReferenceProviders(registrar) }
    }
  }

  /**
   * Each provider gets a fresh ProcessingContext, not the one its pattern filled while matching as
   * on the platform.
   */
  @JvmStatic
  fun getReferencesFromProviders(element: PsiElement): Array<PsiReference> =
    registrar.providers.filter { (pattern, _) -> pattern.accepts(element) }
      .flatMap { (_, provider) -> provider.getReferencesByElement(element, ProcessingContext()).toList() }.toTypedArray()
}
