// Stand-in for the IntelliJ Platform's com.intellij.psi.search.PsiSearchHelper: finds the files that hold a word.
package com.intellij.psi.search

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.util.Processor
import com.intellij.util.indexing.FileBasedIndex

class PsiSearchHelper private constructor(private val project: Project) {
  /** Hands each file in [scope] with [word] inside a string literal to [processor], until it answers false. */
  fun processAllFilesWithWordInLiterals(word: String, scope: GlobalSearchScope, processor: Processor<PsiFile>): Boolean {
    val literal = Regex("\"(?:[^\"\\\\\\n]|\\\\.)*\"")
    for (file in FileBasedIndex.filesIn(scope)) {
      val text = file.contentsToByteArray().decodeToString()
      if (literal.findAll(text).none { word in it.value }) continue
      val psiFile = PsiManager.getInstance(project).findFile(file) ?: continue
      if (!processor.process(psiFile)) return false
    }
    return true
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): PsiSearchHelper = PsiSearchHelper(project)
  }
}
