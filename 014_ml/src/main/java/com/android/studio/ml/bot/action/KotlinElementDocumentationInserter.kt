/*
 * Implements the documentation-inserter contract for Kotlin code. It accepts only the KOTLIN mime
 * type, decides which PSI elements may carry KDoc, reads their current doc comment, and writes a
 * new one. Writing turns the docstring text into a KDoc element, then either replaces the
 * declaration's existing doc comment or places the new one at the start of the declaration.
 */
package com.android.studio.ml.bot.action

import com.android.studio.ml.bot.action.transform.ElementDocumentationInserter
import com.android.tools.idea.studiobot.MimeType
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiDocCommentBase
import com.intellij.psi.PsiElement
import org.jetbrains.kotlin.idea.kdoc.KDocElementFactory
import org.jetbrains.kotlin.idea.util.isAnonymousFunction
import org.jetbrains.kotlin.kdoc.psi.api.KDoc
import org.jetbrains.kotlin.psi.KtClassOrObject
import org.jetbrains.kotlin.psi.KtConstructor
import org.jetbrains.kotlin.psi.KtDeclaration
import org.jetbrains.kotlin.psi.KtFunction
import org.jetbrains.kotlin.psi.KtFunctionLiteral
import org.jetbrains.kotlin.psi.KtProperty

class KotlinElementDocumentationInserter : ElementDocumentationInserter {
  override fun supportsLanguage(language: MimeType): Boolean {
    return language == MimeType.KOTLIN
  }

  /**
   * Lambdas and constructors are rejected. Named functions, top-level or member properties (so not
   * local ones), and classes or objects are accepted.
   */
  override fun isDocumentationTarget(element: PsiElement): Boolean {
    return when (element) {
      is KtFunctionLiteral -> false // Foo({ str -> ... })
      is KtConstructor<*> -> false // Foo(many, fields)
      is KtFunction -> !element.isAnonymousFunction
      is KtProperty -> element.isTopLevel || element.isMember
      is KtClassOrObject -> true // classes and objects
      else -> false
    }
  }

  override fun getDocComment(element: PsiElement): PsiDocCommentBase? {
    return (element as? KtDeclaration)?.docComment
  }

  /**
   * Throws for anything that is not a KtDeclaration, so callers should check isDocumentationTarget
   * first.
   */
  override fun insertOrReplaceDocumentation(element: PsiElement, docstring: String) {
    val declaration =
      element as? KtDeclaration
        ?: throw UnsupportedOperationException("Can't add docstring to $element!")
    val existingKDoc = declaration.docComment
    declaration.project.let { project ->
      val newComment = toKDoc(docstring, project)
      if (existingKDoc != null) {
        existingKDoc.replace(newComment)
      } else {
        // With no existing KDoc, the new comment goes in before the declaration's first child.
        declaration.addBefore(newComment, declaration.firstChild)
      }
    }
  }

  private fun toKDoc(docstring: String, project: Project): KDoc {
    return KDocElementFactory(project).createKDocFromText(docstring)
  }
}
