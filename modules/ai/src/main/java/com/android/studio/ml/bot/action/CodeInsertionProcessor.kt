package com.android.studio.ml.bot.action

import com.android.studio.ml.SmlConversation.CodeChunk
import com.android.studio.ml.bot.ChunkAction
import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.mimetype.normalize
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.SmartPsiElementPointer

/**
 * Puts an answer's code block of one [language] into the project: at an offset of an open file, or into a new file.
 * The result points at what was inserted.
 */
interface CodeInsertionProcessor {
  val language: MimeType?

  class InsertResult<T : PsiElement>(val insertedElements: List<SmartPsiElementPointer<out T>>)

  suspend fun insertCodeBlockAtOffset(
    block: CodeChunk,
    file: PsiFile,
    offset: Int,
    project: Project,
    parentAction: ChunkAction,
  ): InsertResult<out PsiElement>?

  suspend fun insertCodeBlockIntoNewFile(
    block: CodeChunk,
    openFileInEditor: Boolean,
    project: Project,
    parentAction: ChunkAction,
  ): InsertResult<out PsiFile>?

  companion object {
    /** The processor for code of [language]: Kotlin, Java and XML resources have their own; other code goes in as it is. */
    fun getInstance(language: MimeType?): CodeInsertionProcessor =
      when (language?.normalize()) {
        MimeType.KOTLIN -> KotlinInsertionProcessor()
        MimeType.JAVA -> JavaInsertionProcessor()
        MimeType.XML -> XmlResourceInsertionProcessor()
        else -> DefaultAndroidInsertionProcessor(language)
      }
  }
}
