/*
 * Shortens fully qualified references in code just inserted into a Kotlin or Java file, which also
 * imports their classes. It runs on the EDT inside one write command, over the span from the first
 * to the last inserted element, and it never reports dependencies: it returns null or an empty
 * result.
 */
package com.android.studio.ml.bot.parse

import com.android.studio.ml.bot.action.CodeInsertionUtils
import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.mimetype.base
import com.intellij.openapi.application.EDT
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Computable
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.SmartPsiElementPointer
import com.intellij.psi.codeStyle.JavaCodeStyleManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.kotlin.idea.base.codeInsight.ShortenReferencesFacility
import org.jetbrains.kotlin.psi.KtFile

/**
 * The Kotlin and Java [CodeFixer]: the qualified class names in the fixed code are shortened and their classes imported
 * into the file.
 */
class JvmCodeFixer : CodeFixer {
  override fun handles(language: MimeType) = language.base == MimeType.KOTLIN || language.base == MimeType.JAVA

  override suspend fun fixUp(
    project: Project,
    file: SmartPsiElementPointer<out PsiElement>,
    elements: List<SmartPsiElementPointer<out PsiElement>>,
  ): CodeFixer.FixUpResult? = withContext(Dispatchers.EDT) {
    WriteCommandAction.runWriteCommandAction(project, Computable {
      val psiFile = file.element?.containingFile ?: return@Computable null
      // Pointers whose elements are gone give no range; when none are left there is nothing to
      // shorten, so the result is null.
      val ranges = elements.mapNotNull { it.range }.ifEmpty { return@Computable null }
      // One span covers every inserted element, e.g. ranges 10–20 and 40–55 give 10–55, so code
      // between them is shortened too.
      val range = TextRange(ranges.minOf { it.startOffset }, ranges.maxOf { it.endOffset })
      if (psiFile is KtFile) ShortenReferencesFacility.getInstance().shorten(psiFile, range)
      else {
        // The innermost element that holds all the fixed code.
        val holder = generateSequence(psiFile.findElementAt(range.startOffset)) { it.parent }.firstOrNull { it.textRange.contains(range) }
        // When no single element spans the range, the whole file is shortened.
        JavaCodeStyleManager.getInstance(project).shortenClassReferences(holder ?: psiFile)
      }
      CodeInsertionUtils.commitAndUnblockDocument(psiFile)
      CodeFixer.FixUpResult()
    })
  }
}
