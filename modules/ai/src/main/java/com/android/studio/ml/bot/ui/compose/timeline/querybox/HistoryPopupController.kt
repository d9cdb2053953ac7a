package com.android.studio.ml.bot.ui.compose.timeline.querybox

import androidx.compose.foundation.text.input.setTextAndPlaceCursorAtEnd
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.android.studio.ml.bot.ui.compose.timeline.BaseSelectableListController
import com.android.studio.ml.bot.ui.compose.timeline.SelectableListController

/**
 * The popup of earlier queries over the query box: the selected entry is shown in the query box; choosing it keeps
 * it there, dismissing the popup brings back what was typed before it opened.
 */
internal class HistoryPopupController(private val queryBoxState: QueryBoxState) :
  BaseSelectableListController<QueryBoxState.HistoryEntry>() {
  var historyPopupVisible by mutableStateOf(false)

  private var draftText = ""
  private var draftReferences = emptyList<QueryBoxState.InlineReference>()

  override val selectableItems: List<QueryBoxState.HistoryEntry>
    get() = queryBoxState.queryHistory

  /** Remembers the query that was typed when the popup opened. */
  fun updateState(currentText: String, currentReferences: List<QueryBoxState.InlineReference>) {
    draftText = currentText
    draftReferences = currentReferences
  }

  override fun onItemSelected(itemToSelect: QueryBoxState.HistoryEntry) {
    super.onItemSelected(itemToSelect)
    show(itemToSelect.query, itemToSelect.references)
  }

  /** Keeps [item]'s query in the query box and closes the popup. */
  override fun onItemChosen(chosenItem: QueryBoxState.HistoryEntry) {
    show(chosenItem.query, chosenItem.references)
    historyPopupVisible = false
  }

  /** Closes the popup; a query shown from the history gives way to the one typed before. */
  fun onDismiss() {
    if (selectedItem != null) show(draftText, draftReferences)
    selectableItems.forEach { it.isSelected = false }
    historyPopupVisible = false
  }

  private fun show(text: String, references: List<QueryBoxState.InlineReference>) {
    queryBoxState.textFieldState.setTextAndPlaceCursorAtEnd(text)
    queryBoxState.inlineReferences.clear()
    queryBoxState.inlineReferences.addAll(references)
  }
}
