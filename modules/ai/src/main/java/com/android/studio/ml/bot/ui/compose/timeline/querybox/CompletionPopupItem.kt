package com.android.studio.ml.bot.ui.compose.timeline.querybox

import com.android.studio.ml.QueryReference
import com.android.studio.ml.bot.ui.compose.timeline.SelectableListController

/** A row of the `@` completion popup: a category's header, or a reference that can be chosen. */
sealed interface CompletionPopupItem {
  class Category(val category: QueryReference.Category) : CompletionPopupItem

  class Completion(val reference: QueryReference, selected: Boolean = false) :
    SelectableListController.Item(selected), CompletionPopupItem
}
