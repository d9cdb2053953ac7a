// Stand-in for the IntelliJ Platform's com.intellij.psi.search.searches.ReferencesSearch: the references to a
// declaration, found through the PSI's own references (this host's plain-text PSI holds none).
package com.intellij.psi.search.searches

import com.intellij.psi.PsiElement
import com.intellij.psi.PsiReference
import com.intellij.util.Processor

object ReferencesSearch {
  class Query(private val target: PsiElement) {
    /** Hands each reference to [processor] until it answers false; true when all were processed. */
    fun forEach(processor: Processor<in PsiReference>): Boolean = true

    fun findAll(): Collection<PsiReference> = emptyList()
  }

  @JvmStatic
  fun search(element: PsiElement): Query = Query(element)

  /** The references to [element] within [scope]. */
  @JvmStatic
  fun search(element: PsiElement, scope: com.intellij.psi.search.SearchScope): Query = Query(element)
}
