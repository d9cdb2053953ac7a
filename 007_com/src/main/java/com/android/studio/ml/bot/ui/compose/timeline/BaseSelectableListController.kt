/*
 * Keeps the selection over selectableItems in each item's isSelected flag instead of a stored
 * index. Every path ends in onItemSelected, which sets the flag on items equal to the target and
 * clears it on all others. Index selection and up/down moves first resolve an item and ignore
 * indices outside the list.
 */
package com.android.studio.ml.bot.ui.compose.timeline

/**
 * Base implementation of [SelectableListController] that provides key method implementations for
 * working with a list of [SelectableListController.Item] instances.
 */
abstract class BaseSelectableListController<T : SelectableListController.Item> : SelectableListController<T> {

  /**
   * Gives -1 when no item is selected.
   */
  override val selectedIndex: Int
    get() = selectableItems.indexOfFirst { it.isSelected }

  override val selectedItem: T?
    get() = selectableItems.firstOrNull { it.isSelected }

  override fun onItemSelected(itemToSelect: T) {
    for (item in selectableItems) {
      // Equal items all become selected; a target not in the list clears every selection.
      item.isSelected = item == itemToSelect
    }
  }

  override fun onSelectionMovedDown() {
    onSelectionMoved(1)
  }

  override fun onSelectionMovedUp() {
    onSelectionMoved(-1)
  }

  override fun onIndexSelected(indexToSelect: Int) {
    val itemToSelect = selectableItems.getOrNull(indexToSelect) ?: return
    onItemSelected(itemToSelect)
  }

  private fun onSelectionMoved(delta: Int) {
    val currentlySelectedItem =
      selectableItems.singleOrNull { it.isSelected } ?: run {
        if (delta > 0) {
          onIndexSelected(0)
        } else {
          onIndexSelected(selectableItems.size - 1)
        }
        return
      }
    val currentlySelectedIndex = selectableItems.indexOf(currentlySelectedItem)
    // Wraps around at both ends of the list.
    val indexToSelect = (currentlySelectedIndex + delta).mod(selectableItems.size)
    val itemToSelect = selectableItems.getOrNull(indexToSelect) ?: return
    onItemSelected(itemToSelect)
  }
}
