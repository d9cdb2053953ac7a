package com.google.tools.aiplugin.editor.predictionservices

import com.android.studio.ml.bot.diff.EditorSuggestionSessionListener
import com.android.studio.ml.suggestion.AnchoredDiffChunk
import com.android.studio.ml.suggestion.SuggestionSession
import com.android.studio.ml.suggestion.SuggestionSessionManager
import com.google.tools.aiplugin.editor.prediction.DiffChunk
import com.google.tools.aiplugin.editor.prediction.DocumentChange
import com.google.tools.aiplugin.editor.prediction.LineType
import com.google.tools.aiplugin.editor.prediction.Prediction
import com.intellij.openapi.application.EDT
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.util.TextRange
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project

/**
 * Watches the edits of the project's files: each one goes into the [PredictionService]'s history, which then predicts
 * the next edit, shown in the file's editor as suggestions (and listed by the "Next Edit Prediction Controller" dialog).
 */
@Service(Service.Level.PROJECT)
class NextEditPredictionController(val project: Project) : Disposable {
  private var stamp = 0L
  /** Whether the controller shows predictions as they come (nothing defers them yet). */
  val activeStatus: kotlinx.coroutines.flow.StateFlow<DeferrableItemProcessor.ProcessorStatus> =
    kotlinx.coroutines.flow.MutableStateFlow(DeferrableItemProcessor.ProcessorStatus.ACTIVE)

  init {
    EditorFactory.getInstance().eventMulticaster.addDocumentListener(
      object : DocumentListener {
        override fun documentChanged(event: DocumentEvent) {
          val file = FileDocumentManager.getInstance().getFile(event.document)?.takeIf { it.isInLocalFileSystem } ?: return
          val base = project.basePath ?: return
          if (!file.toNioPath().startsWith(java.nio.file.Path.of(base))) return
          val after = event.document.text
          val before = after.substring(0, event.offset) + event.oldFragment + after.substring(event.offset + event.newFragment.length)
          val service = PredictionService.getInstance(project)
          service.update(DocumentChange(file.toNioPath(), before, after, ++stamp))
          service.predict()
        }
      },
      this,
    )
    val service = PredictionService.getInstance(project)
    service.cs.launch {
      service.events.collect { event ->
        if (event is PredictionEvent.Success) withContext(Dispatchers.EDT) { show(event.prediction) }
      }
    }
  }

  /**
   * Shows [prediction] in its file's selected editor as a suggestion session: accepting a suggestion writes it into the
   * file, rejecting drops it. A prediction for a file not in the selected editor is not shown.
   */
  fun show(prediction: Prediction) {
    val editor = FileEditorManager.getInstance(project).selectedTextEditor ?: return
    if (editor.virtualFile?.toNioPath() != prediction.path) return
    val document = editor.document
    val chunks = prediction.diff.chunks.map { it.anchorIn(document) }
    if (chunks.isEmpty()) return
    val session = SuggestionSessionManager.getInstance(project, editor).createNewSuggestionSession()
    session.addListener(EditorSuggestionSessionListener(project, document))
    session.addDiffGroup(SuggestionSession.DiffGroup(chunks))
  }

  override fun dispose() {}

  companion object {
    fun getInstance(project: Project): NextEditPredictionController = project.service()
  }
}

/** The hunk's old lines in [document], with the text the hunk puts in their place. */
internal fun DiffChunk.anchorIn(document: Document): AnchoredDiffChunk {
  fun lineStart(line: Int) = if (line < document.lineCount) document.getLineStartOffset(line) else document.textLength
  val start = lineStart(if (oldLength == 0) oldStart else oldStart - 1)
  val range = TextRange(start, if (oldLength == 0) start else lineStart(oldStart - 1 + oldLength))
  val newText = lines.filter { it.type != LineType.REMOVED }.joinToString("") { it.content }
  return AnchoredDiffChunk.forUncommittedChange(document, range, newText)
}
