// Stand-in for the Kotlin plug-in's org.jetbrains.kotlin.psi.KtPsiFactory: Kotlin PSI made from text.
package org.jetbrains.kotlin.psi

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFileFactory
import org.jetbrains.kotlin.idea.KotlinFileType

class KtPsiFactory(private val project: Project) {
  fun createFile(text: String): KtFile =
    PsiFileFactory.getInstance(project).createFileFromText("dummy.kt", KotlinFileType.INSTANCE, text) as KtFile

  /** The function [text] declares. */
  fun createFunction(text: String): KtNamedFunction = createFile(text).declarations.filterIsInstance<KtNamedFunction>().first()

  /** An `=` and an expression (this host's Kotlin parser builds no expressions, so it refuses). */
  fun createEQ(): PsiElement = throw UnsupportedOperationException("No Kotlin expressions are built here")

  fun createExpression(text: String): KtExpression = throw UnsupportedOperationException("No Kotlin expressions are built here")
}
