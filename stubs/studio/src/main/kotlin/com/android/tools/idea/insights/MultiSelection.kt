// Stand-in for the IDE's App Quality Insights com.android.tools.idea.insights.MultiSelection: the selected ones of a list
// of items; an empty selection of items counts as all selected.
package com.android.tools.idea.insights

data class MultiSelection<T>(val selected: Set<T>, val items: List<T>) {
  fun allSelected(): Boolean = selected.isEmpty() || selected.size == items.size

  /** The items that [predicate] accepts become the selection. */
  fun selectMatching(predicate: (T) -> Boolean): MultiSelection<T> = copy(selected = items.filterTo(mutableSetOf(), predicate))

  companion object {
    fun <T> emptySelection(): MultiSelection<T> = MultiSelection(emptySet(), emptyList())
  }
}
