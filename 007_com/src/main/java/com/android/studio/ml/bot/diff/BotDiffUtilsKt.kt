@file:JvmName("BotDiffUtilsKt")

package com.android.studio.ml.bot.diff

import com.android.studio.ml.MetricsReporter
import com.android.studio.ml.ModifiedFile
import com.android.studio.ml.SmlMetadata
import com.android.studio.ml.TransformEvent
import com.android.studio.ml.TransformResult
import com.android.studio.ml.suggestion.AnchoredDiffChunk
import com.android.studio.ml.suggestion.DiffChunk
import com.android.studio.ml.suggestion.SuggestionSession
import com.android.studio.ml.suggestion.SuggestionSessionManager
import com.android.studio.ml.suggestion.createDiffChunks
import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange

/**
 * A null kind means no metrics event is logged.
 */
internal fun reportTransformShown(transformKind: TransformEvent.Kind?) {
  if (transformKind != null) {
    MetricsReporter.getInstance()
      .logTransformEvent(
        TransformEvent.TransformShown(
          SmlMetadata.NONE,
          transformKind,
          TransformEvent.Phase.INITIAL_TRANSFORM,
          null
        )
      )
  }
}

/**
 * Returns true only when an editor suggestion session took over. It needs exactly one edited file,
 * a matching file context and an open editor. False tells the caller to fall back.
 */
internal fun tryUseFlexibleSuggestions(
  project: Project,
  result: TransformResult,
): Boolean {
  // This is null for zero files, several files, or a non-edit change.
  val file = result.modifiedFiles.singleOrNull() as? ModifiedFile.EditedFile
  if (file == null) {
    return false
  }
  val originalFile = file.virtualFile
  val correspondingContext = result.originalRequest.fileContexts.firstOrNull { it.file == originalFile }

  if (correspondingContext == null) {
    return false
  }

  val editor = correspondingContext.editor ?: return false
  val document = editor.document
  // Diffs against the live document text, so chunk lines map onto current document offsets.
  val originalContent = document.text
  val diffChunks: List<DiffChunk> = createDiffChunks(originalContent, file.newContent)

  val anchoredDiffChunks =
    diffChunks
      .map {
        val originalRange =
          TextRange(
            lineStartOrEnd(document, it.originalStartLine),
            lineStartOrEnd(document, it.originalStartLine + it.originalLineCount),
          )
        AnchoredDiffChunk.forUncommittedChange(document, originalRange, it.newContent)
      }
  val sessionManager = SuggestionSessionManager.getInstance(project, editor)
  val session = sessionManager.createNewSuggestionSession()
  session.addListener(EditorSuggestionSessionListener(project, document))
  session.addDiffGroup(SuggestionSession.DiffGroup(anchoredDiffChunks))
  return true
}

private fun lineStartOrEnd(document: Document, line: Int): Int =
  if (line >= document.lineCount) document.textLength else document.getLineStartOffset(line)
