package com.android.studio.ml.bot.ui.compose.quickedit

import com.android.studio.ml.ModelProvider
import com.android.studio.ml.ModifiedFile
import com.android.studio.ml.TransformRequest
import com.android.studio.ml.bot.action.transform.fileContext
import com.android.studio.ml.bot.diff.EditorSuggestionSessionListener
import com.android.studio.ml.suggestion.SuggestionSession
import com.android.studio.ml.suggestion.SuggestionSessionManager
import com.google.tools.aiplugin.editor.prediction.Diff
import com.google.tools.aiplugin.editor.predictionservices.anchorIn
import com.intellij.openapi.application.EDT
import com.intellij.openapi.editor.ComponentInlayAlignment
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.Inlay
import com.intellij.openapi.editor.InlayProperties
import com.intellij.openapi.editor.addComponentInlay
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Key
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.jewel.bridge.JewelComposePanel

/** Each editor's quick edit (see QuickEditAction). */
internal val QUICK_EDIT_MANAGER_KEY: Key<QuickEditInlayManager> = Key.create("QuickEditInlayManager")

/**
 * The quick edit of one editor: a panel above the caret's line asks for a change; the model's change of the file (for
 * the selection, else the caret's place) is proposed in the editor as suggestions, which Tab accepts and Escape
 * rejects. The panel closes when the change is proposed or on its cancel button.
 */
internal class QuickEditInlayManager(private val project: Project, private val editor: Editor) {
  private var inlay: Inlay<*>? = null
  private var requestScope: CoroutineScope? = null

  /** Shows the panel above the line of [offset] (another quick edit of this editor closes). */
  fun show(offset: Int) {
    inlay?.let(Disposer::dispose)
    requestScope?.cancel()
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    requestScope = scope
    val controller = QuickEditController(project, editor, scope) {
      inlay?.let(Disposer::dispose)
      inlay = null
      scope.cancel()
    }
    val panel = JewelComposePanel { QuickEditPanel(controller) { query -> send(controller, query) } }
    // One row: the field's height (the inlay stretches it across the view).
    panel.preferredSize = java.awt.Dimension(400, editor.lineHeight * 2 + 12)
    val lineStart = editor.document.getLineStartOffset(editor.document.getLineNumber(offset))
    inlay = editor.addComponentInlay(lineStart, InlayProperties().showAbove(true), panel, ComponentInlayAlignment.STRETCH_TO_CONTENT_WIDTH)
  }

  /** Asks the model for [query] (an empty one is not sent) and proposes its change. */
  fun send(controller: QuickEditController, query: String): Job? {
    if (query.isBlank()) return null
    val request = TransformRequest.CustomTransform(query, listOf((editor as EditorEx).fileContext()))
    return controller.scope.launch {
      val result = ModelProvider.activeModelProvider().transformService.transform(request, project)
      withContext(Dispatchers.EDT) {
        result.getOrNull()?.modifiedFiles?.filterIsInstance<ModifiedFile.EditedFile>()?.singleOrNull()?.let { propose(it.newContent) }
        controller.cancel()
      }
    }
  }

  /** Shows [newText] of the editor's file as suggestions against its text. */
  private fun propose(newText: String) {
    val document = editor.document
    val chunks = Diff.calculateDiff(document.text, newText).chunks.map { it.anchorIn(document) }
    if (chunks.isEmpty()) return
    val session = SuggestionSessionManager.getInstance(project, editor).createNewSuggestionSession()
    session.addListener(EditorSuggestionSessionListener(project, document))
    session.addDiffGroup(SuggestionSession.DiffGroup(chunks))
  }
}
