/*
 * Turns the editor's selection or caret position in Kotlin or Java source into a code snippet.
 * getApplicableCodeFrom takes one of three paths. With no usable selection, it falls back to the
 * enclosing declaration found by surroundingPsiElement. A selection that is exactly a class or
 * function name expands to that whole declaration. Any other selection is returned after regex
 * passes strip header material.
 */
package com.android.studio.ml.bot.action

import com.android.studio.ml.bot.parse.isValidJavaIdentifier
import com.android.tools.idea.studiobot.MimeType
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.NlsSafe
import com.intellij.psi.JavaTokenType
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiMember
import com.intellij.psi.PsiMethod
import com.intellij.psi.impl.source.tree.LeafPsiElement
import com.intellij.psi.xml.XmlTag
import org.jetbrains.kotlin.lexer.KtTokens
import org.jetbrains.kotlin.psi.KtClassOrObject
import org.jetbrains.kotlin.psi.KtConstructor
import org.jetbrains.kotlin.psi.KtFunction
import org.jetbrains.kotlin.psi.KtFunctionLiteral
import org.jetbrains.kotlin.psi.KtScriptInitializer

class JvmCodeSelectionExtractor : CodeSelectionExtractor {

  override val languages: List<MimeType> = listOf(MimeType.KOTLIN, MimeType.JAVA)

  override fun getApplicableCodeFrom(editor: Editor): String? {
    // Get basic text based on simple Selection Model logic
    val selectedText = CodeSelectionUtils.getSelectedTextOrNull(editor)

    // Null, empty or whitespace-only selections count as no selection, so the result can be null
    // when no element sits at the caret.
    if (selectedText.isNullOrBlank()) {
      return extractSurroundingBlock(editor)
    }

    // Get actual logic based on the semantical and syntactical parsing of the underlying language
    if (selectedText.isValidJavaIdentifier()) {
      val element = CodeSelectionUtils.getCurrentElement(editor)
      // Expands only when the caret's leaf token text equals the whole selection; partial or
      // multi-token selections fall through to the regex cleanup.
      if (element?.text == selectedText && element is LeafPsiElement) {
        if (
          element.elementType == KtTokens.IDENTIFIER ||
            element.elementType == JavaTokenType.IDENTIFIER
        ) {
          val parent = element.parent
          // Only a declaration's own name expands; an identifier used elsewhere, such as in a
          // call, has a different parent and falls through.
          if (
            parent is KtClassOrObject ||
              parent is KtFunction ||
              parent is PsiClass ||
              parent is PsiMethod
          ) {
            return CodeSelectionUtils.removeIndentFrom(parent.text)
          }
        }
      }
    }

    // Remove copyright, package, and file annotations
    var cleanCode = selectedText
    // The passes run in sequence, each on the previous pass's output.
    cleanCode = RE_FILE_ANNOTATION.replace(cleanCode, "")
    cleanCode = RE_COPYRIGHT.replace(cleanCode, "")
    cleanCode = RE_PACKAGE.replace(cleanCode, "")
    cleanCode = RE_IMPORTS.replace(cleanCode, "")

    return cleanCode
  }

  override fun extractSurroundingPsiElement(editor: Editor): PsiElement? {
    val element = CodeSelectionUtils.getCurrentElement(editor) ?: return null
    return surroundingPsiElement(element)
  }

  // Walks up to the nearest enclosing declaration, skipping lambdas and constructors.
  private fun surroundingPsiElement(element: PsiElement): PsiElement? {
    var current: PsiElement? = element
    while (current != null) {
      // The KtFunctionLiteral branch must come before KtFunction, since a lambda is also a
      // KtFunction. For example, a caret inside a lambda inside a function skips the lambda and
      // returns the outer function, and a constructor resolves to its class.
      val found =
        when (current) {
          is KtFunctionLiteral -> false
          is KtFunction -> current !is KtConstructor<*>
          is KtClassOrObject,
          is PsiMember,
          is XmlTag,
          is KtScriptInitializer,
          is PsiFile -> true
          else -> false
        }
      if (found) break
      current = current.parent
    }

    // Null only if the walk leaves the tree without meeting any matching ancestor, including a
    // PsiFile.
    return current
  }

  @NlsSafe
  private fun extractSurroundingBlock(editor: Editor): String? {
    // Null when no element is found at the caret.
    return extractSurroundingPsiElement(editor)?.text?.let { CodeSelectionUtils.removeIndentFrom(it) }
  }
}
