/*
 * Declares the contract for turning a code-block reply into a CodeChunk, and looks up an
 * implementation by MIME type among the extensions registered under com.android.sml.codeParser.
 */
package com.android.studio.ml.bot.parse

import com.android.studio.ml.SmlConversation.CodeChunk
import com.android.studio.ml.SmlMetadata
import com.android.tools.idea.studiobot.MimeType
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement

interface CodeBlockParser {
  val languages: List<MimeType>
  fun parse(
    response: String,
    metadata: SmlMetadata,
    language: MimeType,
    project: Project,
    context: PsiElement? = null,
    skipPostProcessing: Boolean = false,
  ): CodeChunk
  fun getPsiForFragment(fragment: CodeFragment, context: PsiElement): PsiElement? = null
  companion object {
    val EP_NAME =
      ExtensionPointName.create<CodeBlockParser>("com.android.sml.codeParser")

    /**
     * Returns the first registered parser, in extension-list order, whose languages contain the
     * type, or null if none does.
     */
    fun getInstance(language: MimeType): CodeBlockParser? =
      EP_NAME.extensionList.firstOrNull { language in it.languages }
  }
}
