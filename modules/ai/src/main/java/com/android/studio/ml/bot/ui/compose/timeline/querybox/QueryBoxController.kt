package com.android.studio.ml.bot.ui.compose.timeline.querybox

import androidx.compose.foundation.text.input.setTextAndPlaceCursorAtEnd
import androidx.compose.ui.text.TextLayoutResult
import com.android.studio.ml.QueryReference
import com.android.studio.ml.bot.configuration.QueryHistoryEntry
import com.intellij.openapi.project.Project
import androidx.compose.ui.text.TextRange
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope

/**
 * Drives the query box: its [queryBoxState], the popups of earlier queries and of `@` completions, and the text that
 * the timeline stages, drops or clears. (Looking references up as `@` is typed is not built yet.)
 */
class QueryBoxController private constructor(
  private val project: Project,
  private val scope: CoroutineScope,
  private val edtDispatcher: CoroutineDispatcher,
  private val defaultDispatcher: CoroutineDispatcher,
) {
  val queryBoxState = QueryBoxState()

  internal val historyPopupController = HistoryPopupController(queryBoxState)

  val completionPopupController = CompletionPopupController()

  /**
   * Puts the selected completion in place of the `@` text before the cursor: a prompt library item's text as it is,
   * any other reference as an inline reference ("@Foo.kt"). Then closes the popup. (The text's layout is not needed.)
   */
  fun onCompletionAccepted(textLayoutResult: TextLayoutResult?) {
    val reference = completionPopupController.selectedCompletion?.reference ?: return
    val textFieldState = queryBoxState.textFieldState
    val cursor = textFieldState.selection.end
    val start = textFieldState.text.subSequence(0, cursor).lastIndexOf("@").takeIf { it >= 0 } ?: cursor
    if (reference.category == QueryReference.Category.PROMPT_LIBRARY) {
      replace(start, cursor, reference.promptString)
    } else {
      val inline = QueryBoxState.InlineReference(TextRange(start, start + reference.shortName.length + 1), reference)
      replace(start, cursor, inline.text + " ")
      queryBoxState.inlineReferences += inline
    }
    resetCompletionState()
  }

  /** Closes the completion popup (also when the user dismissed it: [isCancelled]). */
  fun resetCompletionState(isCancelled: Boolean = false) {
    completionPopupController.reset()
  }

  private fun replace(start: Int, end: Int, text: String) {
    queryBoxState.textFieldState.edit {
      replace(start, end, text)
      placeCursorBeforeCharAt(start + text.length)
    }
  }

  /** Offers the valid entries of the stored [history] in the history popup, the oldest first. */
  fun setHistory(history: List<QueryHistoryEntry>) {
    queryBoxState.queryHistory = history.asHistoryEntries()
  }

  /** Replaces what is typed with [query] (its references go), the cursor at the end. */
  fun setQuery(query: String) {
    queryBoxState.inlineReferences.clear()
    queryBoxState.textFieldState.setTextAndPlaceCursorAtEnd(query)
  }

  /** Puts [text] in place of the selection (at the cursor when nothing is selected). */
  fun insertQuery(text: String) {
    val selection = queryBoxState.textFieldState.selection
    replace(selection.min, selection.max, text)
  }

  /** Empties the query box's text and its references (the attachments stay). */
  fun resetTextField() {
    queryBoxState.inlineReferences.clear()
    queryBoxState.textFieldState.setTextAndPlaceCursorAtEnd("")
  }

  companion object {
    fun create(
      project: Project,
      scope: CoroutineScope,
      edtDispatcher: CoroutineDispatcher,
      defaultDispatcher: CoroutineDispatcher,
    ) = QueryBoxController(project, scope, edtDispatcher, defaultDispatcher)
  }
}
