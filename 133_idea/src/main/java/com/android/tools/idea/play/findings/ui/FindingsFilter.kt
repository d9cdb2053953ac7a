package com.android.tools.idea.play.findings.ui

import com.android.tools.idea.findings.model.AppFinding
import com.android.tools.idea.insights.MultiSelection
import com.android.tools.idea.insights.model.common.WithCount
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Filters a list of [AppFinding]s and updates filter related UI elements.
 */
internal sealed interface FindingsFilter {

  /**
   *  Whether the [finding] matches the current filter selection.
   */
  fun matches(finding: AppFinding): Boolean

  /** Resets the filter selection. */
  fun resetSelection()

  /**
   * Allows a filter to update its UI based on the [allFindings] and [matchingFindings] for other filters' selection.
   */
  fun updateCounts(
    allFindings: List<AppFinding>,
    matchingFindings: List<AppFinding>
  ) {
    // Override if update is needed.
  }

  /** Filter that allows selecting multiple values of T. */
  class MultiSelect<T>(
    private val onFilterUpdated: () -> Unit = {},
    private val selector: AppFinding.() -> T
  ) : FindingsFilter {
    private val _selectionFlow = MutableStateFlow<MultiSelection<WithCount<T>>>(MultiSelection.emptySelection())

    /** handles the selection of items in the filter panel*/
    val selectionFlow: StateFlow<MultiSelection<WithCount<T>>> = _selectionFlow.asStateFlow()


    override fun resetSelection() {
      _selectionFlow.value = MultiSelection.emptySelection()
    }

    // The finding's value is looked up against the current snapshot of the selection.
    override fun matches(finding: AppFinding): Boolean = selector(finding).let { isSelected(_selectionFlow.value, it) }

    /** Selects all [AppFinding]s with values in [values].*/
    fun select(values: Set<T>) {
      _selectionFlow.update { it.selectMatching { item -> item.value in values } }
      // Called after the update so listeners read the new selection.
      onFilterUpdated()
    }

    override fun updateCounts(allFindings: List<AppFinding>, matchingFindings: List<AppFinding>) {
      val counts = matchingFindings.groupingBy(selector).eachCount()
      // Values come from allFindings, so a value excluded by other filters still appears, with
      // count 0. For example, if "A" appears in three findings but none match, it shows "A" with
      // 0.
      val all = allFindings.map(selector).distinct().map { item ->
        // the count looks at the number of findings that contain each value, item, and matching selections from other filters
        // the allFindings list ensures we still show values that have been filtered out
        WithCount(counts[item]?.toLong() ?: 0L, item)
      }
      // Keeps the previous selection over the refreshed value list; selected values no longer
      // present in allFindings are dropped.
      val selected = all.filterTo(mutableSetOf()) { isSelected(_selectionFlow.value, it.value) }
      _selectionFlow.value = MultiSelection(selected, all)
    }

    private fun isSelected(selection: MultiSelection<WithCount<T>>, value: T): Boolean =
      selection.allSelected() || value in selection.selected.map { it.value }
  }

  /** Filter that toggles finding values between on/off. */
  class Toggle<T>(
    val items: List<T>,
    private val onFilterUpdated: () -> Unit = {},
    private val selector: AppFinding.() -> T
  ) : FindingsFilter {
    // Every item starts selected, so findings whose value is in items pass.
    private val _selectionFlow = MutableStateFlow<Set<T>>(items.toSet())

    /** handles the selection of items in the filter panel*/
    val selectionFlow: StateFlow<Set<T>> = _selectionFlow.asStateFlow()

    override fun resetSelection() {
      _selectionFlow.value = items.toSet()
    }

    override fun matches(finding: AppFinding): Boolean {
      // Values never toggled on and absent from items never match.
      return _selectionFlow.value.contains(selector(finding))
    }

    /** Toggles the [value], to select/deselect all elements with associated value of [value]. */
    fun toggle(value: T) {
      _selectionFlow.update {
        if (it.contains(value)) it - value else it + value
      }
      onFilterUpdated()
    }

  }
}
