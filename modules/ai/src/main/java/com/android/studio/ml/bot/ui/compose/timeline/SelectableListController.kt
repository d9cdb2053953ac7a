package com.android.studio.ml.bot.ui.compose.timeline

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** A list of which at most one item is selected, moved through by the keyboard (popups of the query box). */
interface SelectableListController<T : SelectableListController.Item> {
  val selectableItems: List<T>

  /** The index of the selected item, -1 when none is. */
  val selectedIndex: Int

  val selectedItem: T?

  fun onItemSelected(itemToSelect: T)

  fun onSelectionMovedDown()

  fun onSelectionMovedUp()

  fun onIndexSelected(indexToSelect: Int)

  /** The user picked [chosenItem] (a click, or Enter on the selection); a list that acts on its items overrides it. */
  fun onItemChosen(chosenItem: T) {}

  /** An entry of the list; its selection is Compose state, so the list redraws as it changes. */
  abstract class Item(selected: Boolean) {
    var isSelected by mutableStateOf(selected)
  }
}
