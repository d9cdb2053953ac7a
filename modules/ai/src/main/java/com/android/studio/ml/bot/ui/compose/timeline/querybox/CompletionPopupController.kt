package com.android.studio.ml.bot.ui.compose.timeline.querybox

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.android.studio.ml.QueryReference
import com.android.studio.ml.bot.ui.compose.timeline.BaseSelectableListController
import com.android.studio.ml.bot.ui.compose.timeline.SelectableListController

/**
 * The `@` completion popup's rows: the found references under a header for each category, in the order found. The
 * keyboard moves among the references only, the headers are skipped.
 */
class CompletionPopupController private constructor(private val rows: Rows) :
  SelectableListController<CompletionPopupItem.Completion> by rows {
  constructor() : this(Rows())

  internal class Rows : BaseSelectableListController<CompletionPopupItem.Completion>() {
    var items: List<CompletionPopupItem> by mutableStateOf(emptyList())

    override val selectableItems: List<CompletionPopupItem.Completion>
      get() = items.filterIsInstance<CompletionPopupItem.Completion>()
  }

  val items: List<CompletionPopupItem>
    get() = rows.items

  val selectedCompletion: CompletionPopupItem.Completion?
    get() = selectedItem

  /** Shows [references], the first one selected; none closes the popup. */
  fun setCompletions(references: List<QueryReference>) {
    rows.items = references.groupBy { it.category }.flatMap { (category, inCategory) ->
      listOf(CompletionPopupItem.Category(category)) + inCategory.map { CompletionPopupItem.Completion(it) }
    }
    onIndexSelected(0)
  }

  fun selectItem(item: CompletionPopupItem.Completion) = onItemSelected(item)

  /** Closes the popup. */
  fun reset() {
    rows.items = emptyList()
  }
}
