package com.google.aiplugin.agents.tools.search

import com.intellij.lang.Language
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiNamedElement

/** Lists the named declarations of a file for [ListDeclarationsInDirectoryHandler]. */
interface CodeDeclarationSummarizer {
  /** The declarations of [file], in file order, as their names. */
  fun getDeclarationSummaries(file: PsiFile): List<String>

  companion object {
    fun getInstance(language: Language): CodeDeclarationSummarizer = NamedElements
  }
}

/** Works for every language: the names of the named PSI elements below the file. */
private object NamedElements : CodeDeclarationSummarizer {
  override fun getDeclarationSummaries(file: PsiFile): List<String> {
    val names = mutableListOf<String>()
    fun visit(element: PsiElement) {
      if (element is PsiNamedElement) element.name?.let(names::add)
      element.children.forEach(::visit)
    }
    file.children.forEach(::visit)
    return names
  }
}
