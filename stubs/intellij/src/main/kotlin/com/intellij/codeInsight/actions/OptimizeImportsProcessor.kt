// Stand-in for the IntelliJ Platform's com.intellij.codeInsight.actions.OptimizeImportsProcessor: tidies a file's imports.
// This host resolves no names, so it only drops an import line that repeats an earlier one.
package com.intellij.codeInsight.actions

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiJavaFile
import org.jetbrains.kotlin.psi.KtFile

class OptimizeImportsProcessor(private val project: Project, private val file: PsiFile) {
  fun run() {
    val imports: List<PsiElement> = when (file) {
      is KtFile -> file.importList?.imports.orEmpty()
      is PsiJavaFile -> file.importList?.allImportStatements?.toList().orEmpty()
      else -> emptyList()
    }
    val seen = mutableSetOf<String>()
    imports.filter { !seen.add(it.text.trim()) }.asReversed().forEach { it.delete() }
  }
}
