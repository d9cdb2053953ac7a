// Stand-in for the Kotlin plug-in's org.jetbrains.kotlin.psi.KtPsiFactory: Kotlin PSI made from text.
package org.jetbrains.kotlin.psi

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFileFactory
import org.jetbrains.kotlin.idea.KotlinFileType

class KtPsiFactory(private val project: Project) {
  fun createFile(text: String): KtFile =
    PsiFileFactory.getInstance(project).createFileFromText("dummy.kt", KotlinFileType.INSTANCE, text) as KtFile

  /** The statements [text] as a code fragment in [context] (this host parses it as a file). */
  fun createBlockCodeFragment(text: String, @Suppress("UNUSED_PARAMETER") context: PsiElement?): KtFile = createFile(text)

  /** The function [text] declares. */
  fun createFunction(text: String): KtNamedFunction = createFile(text).declarations.filterIsInstance<KtNamedFunction>().first()

  /** The companion object [text] declares (text that declares none is refused). */
  fun createCompanionObject(text: String): KtObjectDeclaration =
    createFile("class A {\n$text\n}").declarations.filterIsInstance<KtClassOrObject>().firstOrNull()?.declarations
      ?.singleOrNull()?.let { it as? KtObjectDeclaration }?.takeIf { it.isCompanion() && it.text.trim() == text.trim() }
      ?: throw IllegalArgumentException("Not a companion object: $text")

  /** The comment [text] (a `//` line or a `/* */` block). */
  fun createComment(text: String): com.intellij.psi.PsiComment {
    val owner = project
    val commentText = text
    return object : com.intellij.psi.PsiComment {
      override val project = owner
      override val parent: PsiElement? = null
      override val children = emptyArray<PsiElement>()
      override val text = commentText
      override val textOffset = 0
      override val containingFile: com.intellij.psi.PsiFile? = null
    }
  }

  /** An `=` and an expression (this host's Kotlin parser builds no expressions, so it refuses). */
  fun createEQ(): PsiElement = throw UnsupportedOperationException("No Kotlin expressions are built here")

  fun createExpression(text: String): KtExpression = throw UnsupportedOperationException("No Kotlin expressions are built here")
}
