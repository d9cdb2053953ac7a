package com.android.tools.sherlock.common.system.perfetto.models.state

import com.android.tools.sherlock.common.system.views.perfetto.trace.selection.SliceTarget
import java.util.concurrent.CopyOnWriteArrayList

/** The results of the slice search and which of them is shown. */
class TraceSearchState {
  interface Listener {
    /** [currentIndex] of [totalResults] is shown; -1 when none is. */
    fun onSearchStatusUpdated(currentIndex: Int, totalResults: Int) {}

    /** A new search found results, and the first is shown. */
    fun onFirstResultSelected(target: SliceTarget) {}

    fun onNavigateToTarget(target: SliceTarget) {}

    fun onSearchCleared() {}
  }

  private val listeners = CopyOnWriteArrayList<Listener>()
  private var results: List<SliceTarget> = emptyList()
  private var currentIndex = -1

  var query: String = ""
    private set

  /** The results of the current search, in the order they are shown. */
  val searchResults: List<SliceTarget>
    get() = results

  fun addListener(listener: Listener) {
    listeners.add(listener)
  }

  fun removeListener(listener: Listener) {
    listeners.remove(listener)
  }

  /** New results for [query]: the first one is shown. */
  fun updateResults(query: String, targets: List<SliceTarget>) {
    this.query = query
    results = targets
    currentIndex = if (targets.isEmpty()) -1 else 0
    listeners.forEach { it.onSearchStatusUpdated(currentIndex, results.size) }
    if (currentIndex >= 0) {
      listeners.forEach { it.onFirstResultSelected(results[0]) }
      listeners.forEach { it.onNavigateToTarget(results[0]) }
    }
  }

  /** Shows the next (or previous) result, wrapping around at the ends. */
  fun navigate(isNext: Boolean) {
    if (results.isEmpty()) return
    currentIndex = Math.floorMod(currentIndex + (if (isNext) 1 else -1), results.size)
    listeners.forEach { it.onSearchStatusUpdated(currentIndex, results.size) }
    listeners.forEach { it.onNavigateToTarget(results[currentIndex]) }
  }

  fun clear() {
    query = ""
    results = emptyList()
    currentIndex = -1
    listeners.forEach { it.onSearchCleared() }
  }
}
