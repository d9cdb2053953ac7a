// Stand-in for the IntelliJ Platform's com.intellij.psi.search.searches.ReferencesSearch: the references to a
// declaration, found by the registered `com.intellij.referencesSearch` executors (each language's own search and the
// plug-ins' ones); the host's plain-text PSI resolves no references itself.
package com.intellij.psi.search.searches

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiReference
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.psi.search.ScopeOptimizer
import com.intellij.psi.search.SearchScope
import com.intellij.util.Processor
import com.intellij.util.QueryExecutor

object ReferencesSearch {
  private val EP = ExtensionPointName<QueryExecutor<PsiReference, SearchParameters>>("com.intellij.referencesSearch")
  private val OPTIMIZERS = ExtensionPointName<ScopeOptimizer>("com.intellij.useScopeOptimizer")

  /** What to search: the references to [elementToSearch] within [scopeDeterminedByUser] (the project when null). */
  class SearchParameters @JvmOverloads constructor(
    val elementToSearch: PsiElement,
    private val scopeDeterminedByUser: SearchScope? = null,
    val isIgnoreAccessScope: Boolean = false,
  ) {
    val project: Project get() = elementToSearch.project

    /** The scope the search covers: the one asked for, else the whole project; unless the access scope is ignored, a
     *  file scope is narrowed to the files that every registered `com.intellij.useScopeOptimizer` leaves. */
    val effectiveSearchScope: SearchScope get() {
      val scope = scopeDeterminedByUser ?: GlobalSearchScope.projectScope(project)
      if (isIgnoreAccessScope || scope !is GlobalSearchScope) return scope
      return OPTIMIZERS.extensionList.mapNotNull { it.getRestrictedUseScope(elementToSearch) as? GlobalSearchScope }
        .fold(scope) { narrowed, restricted -> narrowed.intersectWith(restricted) }
    }
  }

  class Query(private val parameters: SearchParameters) {
    /** The references found, as a sequence. */
    fun asSequence(): Sequence<PsiReference> = findAll().asSequence()

    /** Hands each reference to [processor] until it answers false; true when all were processed. */
    fun forEach(processor: Processor<in PsiReference>): Boolean {
      val seen = HashSet<PsiReference>()
      val distinct = Processor<PsiReference> { reference -> !seen.add(reference) || processor.process(reference) }
      return EP.extensionList.all { it.execute(parameters, distinct) }
    }

    fun findAll(): Collection<PsiReference> = mutableListOf<PsiReference>().also { all -> forEach { all.add(it) } }
  }

  @JvmStatic
  fun search(element: PsiElement): Query = Query(SearchParameters(element))

  /** The references to [element] within [scope]. */
  @JvmStatic
  fun search(element: PsiElement, scope: SearchScope): Query = Query(SearchParameters(element, scope))

  @JvmStatic
  fun search(parameters: SearchParameters): Query = Query(parameters)
}
