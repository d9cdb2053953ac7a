package com.android.studio.ml.bot.action.transform

import com.android.tools.idea.studiobot.MimeType
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.psi.PsiDocCommentBase
import com.intellij.psi.PsiElement

/** Writes a documentation comment on an element of one language (e.g. KDoc on a Kotlin declaration). */
interface ElementDocumentationInserter {
  fun supportsLanguage(language: MimeType): Boolean

  /** The element may carry documentation (a class or function, not a lambda). */
  fun isDocumentationTarget(element: PsiElement): Boolean

  fun getDocComment(element: PsiElement): PsiDocCommentBase?

  fun insertOrReplaceDocumentation(element: PsiElement, docstring: String)

  companion object {
    val EP_NAME = ExtensionPointName.create<ElementDocumentationInserter>("com.android.sml.elementDocumentationInserter")

    /** The registered inserter for [language], or null when none supports it. */
    fun getInstance(language: MimeType): ElementDocumentationInserter? = EP_NAME.extensionList.firstOrNull { it.supportsLanguage(language) }
  }
}
