// Stand-in for CIDR's own reference search (a `com.intellij.referencesSearch` executor): the uses of a C/C++ function
// or variable declaration in the files of the search scope. This host resolves no C/C++ names, so a use is a name in
// a file's PSI (a reference or a call's member name) that spells the declared name.
package com.jetbrains.cidr.lang.search

import com.intellij.openapi.application.QueryExecutorBase
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiManager
import com.intellij.psi.PsiReference
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.psi.search.LocalSearchScope
import com.intellij.psi.search.searches.ReferencesSearch
import com.intellij.util.Processor
import com.jetbrains.cidr.lang.preprocessor.OCImportGraph
import com.jetbrains.cidr.lang.psi.OCDeclarator
import com.jetbrains.cidr.lang.psi.OCFunctionDeclaration
import com.jetbrains.cidr.lang.psi.OCLiteralExpression

class OCReferencesSearcher : QueryExecutorBase<PsiReference, ReferencesSearch.SearchParameters>(true) {
  override fun processQuery(queryParameters: ReferencesSearch.SearchParameters, consumer: Processor<in PsiReference>) {
    val target = queryParameters.elementToSearch
    val name = ((target as? OCFunctionDeclaration)?.declarator ?: target as? OCDeclarator)?.name ?: return
    val project = queryParameters.project
    val roots: List<PsiElement> = when (val scope = queryParameters.effectiveSearchScope) {
      is LocalSearchScope -> scope.scope.toList()
      is GlobalSearchScope -> OCImportGraph.getInstance(project).projectFiles().filter { scope.contains(it) }
        .mapNotNull { PsiManager.getInstance(project).findFile(it) }
      else -> emptyList()
    }
    for (root in roots) {
      val uses = generateSequence(listOf(root)) { level -> level.flatMap { it.children.toList() }.ifEmpty { null } }.flatten()
        .filter { it.children.isEmpty() && it !is OCDeclarator && it.parent !is OCDeclarator && it !is OCLiteralExpression && it.text == name }
      for (use in uses) {
        if (!consumer.process(NameReference(use, target))) return
      }
    }
  }

  private class NameReference(override val element: PsiElement, private val target: PsiElement) : PsiReference {
    override fun resolve(): PsiElement = target
  }
}
