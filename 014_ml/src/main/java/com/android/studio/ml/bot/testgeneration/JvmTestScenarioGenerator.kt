package com.android.studio.ml.bot.testgeneration

import com.intellij.codeInsight.TestFrameworks
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.roots.JavaProjectRootsUtil
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.testIntegration.TestFramework
import org.jetbrains.annotations.VisibleForTesting
import org.jetbrains.kotlin.psi.KtClassOrObject
import org.jetbrains.kotlin.psi.KtFile
import org.jetbrains.kotlin.psi.KtNamedDeclaration
import org.jetbrains.kotlin.psi.psiUtil.parents

/**
 * Matches any character that is not a letter, digit or space.
 */
private val ALPHANUMERIC_REGEX = "[^A-Za-z0-9 ]".toRegex()

/**
 * Replaces rather than deletes, so "a-b" becomes "a b" and word breaks survive.
 */
private fun removeNonAlphanumeric(text: String): String = ALPHANUMERIC_REGEX.replace(text, " ")

@VisibleForTesting
fun getContainingClassJava(element: PsiElement): PsiClass {
  var e = element
  while (e !is PsiClass && e !is PsiFile) {
    e = e.parent
  }
  // For a file, picks its first class child; first throws NoSuchElementException when there is
  // none.
  return (e as? PsiFile)?.children?.first { it is PsiClass } as? PsiClass ?: e as PsiClass
}

internal fun isAvailableJava(editor: Editor, psiFile: PsiFile): Boolean {
  var element: PsiElement? = psiFile.findElementAt(editor.caretModel.offset)
  // A caret at end of file has no element under it, so look one character back.
  if (element == null && editor.caretModel.offset == psiFile.textLength) {
    element = psiFile.findElementAt(editor.caretModel.offset - 1)
  }
  // must have test framework for testing
  if (!TestFramework.EXTENSION_NAME.hasAnyExtensions()) return false

  // Offered only when the containing class is not already a detected test class.
  return element != null &&
    psiFile.containingDirectory != null &&
    !JavaProjectRootsUtil.isOutsideJavaSourceRoot(psiFile) &&
    TestFrameworks.detectFramework(getContainingClassJava(element)) == null
}

internal fun isAvailableKotlin(editor: Editor, psiFile: PsiFile): Boolean {
  val oldElement = psiFile.findElementAt(editor.caretModel.offset)
  val container: PsiElement? =
    oldElement?.parents?.firstOrNull {
      // && binds tighter than ||: stops at any class or object, or at a top-level named
      // declaration.
      it is KtClassOrObject || it is KtNamedDeclaration && it.parent is KtFile
    }

  return container is KtNamedDeclaration
}

internal fun getContainingClassOrObjectHelper(
  psiClass: PsiClass?,
  errorMessage: String,
): Pair<PsiClass?, String?> {
  // Success carries an empty message rather than null.
  return Pair(psiClass, if (psiClass != null) "" else errorMessage)
}

private fun snakeCaseTestSignature(unsanitizedName: String): String {
  val name = unsanitizedName.replace(" ", "_")
  // Only the first character is lowercased: "Returns Null" becomes "returns_Null"; an empty name
  // stays empty.
  return if (name.isNotEmpty()) name[0].lowercase() + name.substring(1) else name
}

internal fun ktAndroidTestSignatureGenerator(name: String, description: String): String {
  val cleanName = removeNonAlphanumeric(name)
  return """
       @Test
       fun ${snakeCaseTestSignature(cleanName)}() {
         // $description
         // TODO implement test
       }
  """
    .trimIndent()
}

internal fun ktUnitTestSignatureGenerator(name: String, description: String): String {
  return """
       @Test
       fun `${removeNonAlphanumeric(name)}`() {
         // $description
         // TODO implement test
       }
  """
    .trimIndent()
}

internal fun javaTestSignatureGenerator(name: String, description: String): String {
  val cleanName = removeNonAlphanumeric(name)
  return """
       @Test
       public void ${snakeCaseTestSignature(cleanName)}() {
         // $description
         // TODO implement test
       }
  """
    .trimIndent()
}
