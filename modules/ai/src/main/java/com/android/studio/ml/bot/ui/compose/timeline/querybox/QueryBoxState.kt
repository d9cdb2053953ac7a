package com.android.studio.ml.bot.ui.compose.timeline.querybox

import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.android.studio.ml.QueryReference
import com.android.studio.ml.bot.ui.compose.timeline.Attachment
import com.android.studio.ml.bot.ui.compose.timeline.ImageAttachment
import com.android.studio.ml.bot.ui.compose.timeline.SelectableListController
import androidx.compose.ui.text.TextRange

/** What the query box holds: the typed query, its `@` references, the attachments and the earlier queries. */
class QueryBoxState {
  val textFieldState = TextFieldState()

  /** The `@` references typed in [textFieldState], in the order they were accepted. */
  val inlineReferences = mutableStateListOf<InlineReference>()

  /** Images dropped, pasted or attached; they go with the next query. */
  val imageAttachments = mutableStateListOf<ImageAttachment>()

  /** The attachments that are not images (files dropped on the query box). */
  val otherAttachments = mutableStateListOf<Attachment>()

  /** Whether a drag over the query box is showing the drop area. */
  var showDragAndDropUi by mutableStateOf(false)

  /** The earlier queries, the oldest first; the history popup selects among them. */
  var queryHistory: List<HistoryEntry> by mutableStateOf(emptyList())

  /** A `@` reference typed in the query: the [range] of the query text it spans and what it stands for. */
  data class InlineReference(val range: TextRange, val referencedItem: QueryReference) {
    /** The text that the reference shows in the query. */
    val text: String
      get() = "@${referencedItem.shortName}"
  }

  /** An earlier query with its references, as the history popup offers it. */
  class HistoryEntry(
    val query: String,
    val references: List<InlineReference>,
    val timestamp: Long,
    selected: Boolean = false,
  ) : SelectableListController.Item(selected)
}
