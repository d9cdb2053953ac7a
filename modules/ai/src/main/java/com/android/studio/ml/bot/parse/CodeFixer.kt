package com.android.studio.ml.bot.parse

import com.android.tools.idea.studiobot.MimeType
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.SmartPsiElementPointer

/**
 * Mends code inserted from an answer in a file of its language (imports, references) and names the dependencies it
 * needs. Fixers are the `com.android.sml.codeFixer` extensions, one per language they [handle][handles].
 */
interface CodeFixer {
  fun handles(language: MimeType): Boolean

  /** Fixes [elements] inserted into the file [file] points at (or the file of the element it points at). */
  suspend fun fixUp(
    project: Project,
    file: SmartPsiElementPointer<out PsiElement>,
    elements: List<SmartPsiElementPointer<out PsiElement>>,
  ): FixUpResult?

  /** What a fix-up found: the [dependencies] the code needs. */
  data class FixUpResult(val dependencies: List<DependencyInfo> = emptyList())

  companion object {
    val EP_NAME: ExtensionPointName<CodeFixer> = ExtensionPointName.create("com.android.sml.codeFixer")

    /** The fixer for [language]; null when none handles it. */
    fun getInstance(language: MimeType): CodeFixer? = EP_NAME.extensionList.firstOrNull { it.handles(language) }
  }
}
