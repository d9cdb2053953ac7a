/*
 * Builds the main tracks section by creating one UI panel per element of `state.tracks` and then
 * filtering those panels by a search query. `onUiStateInitialized` rebuilds the inherited `group`
 * from scratch and notifies the layout, so it must run before filtering has any panels to act on.
 * `updateFilter` gives the group a callback that returns a filter value for each panel it visits.
 * Whether a panel matches is decided by a `FilterablePanel.QueryMatcher` built once per call.
 */
package com.android.tools.sherlock.common.system.views.perfetto.trace.panel.root.main

import com.android.tools.sherlock.common.system.perfetto.models.state.PerfettoTraceState
import com.android.tools.sherlock.common.system.perfetto.models.state.PinnedPanelsState
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.FilterablePanel
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.FlagHandler
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.FlowHandler
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.HighlightHandler
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.Panel
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.interaction.TrackSelectionHandler
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.interaction.VerticalScrollModel
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.root.common.TracksRootPanel

/** Tracks panel is just list of uis created by tracks factories. */
class MainTracksRootPanel(
  traceState: PerfettoTraceState,
  verticalScrollModel: VerticalScrollModel,
  private val pinnedTracksState: PinnedPanelsState?,
  flagHandler: FlagHandler,
  highlightHandler: HighlightHandler,
  flowHandler: FlowHandler,
  selectionHandler: TrackSelectionHandler,
  isTraceFocused: () -> Boolean = { true },
) : TracksRootPanel(
  traceState,
  highlightHandler,
  verticalScrollModel,
  flagHandler,
  flowHandler,
  selectionHandler,
  isTraceFocused
) {
  // Layout is notified only after `createUi` has filled the group, so the layout sees the complete
  // panel list.
  override fun onUiStateInitialized() {
    createUi()
    state.notifyLayoutChanged()
  }

  // Clearing first makes repeated calls replace the panels instead of appending duplicates. Panels
  // are added in the same order as `state.tracks.elements`.
  private fun createUi() {
    group.clear()
    // `pinnedTracksState` may be null and is passed through unchanged to every track's `createUi`.
    state.tracks.elements.forEach { group.add(it.createUi(state, pinnedTracksState)) }
  }

  // A query counts as empty in different ways depending on the mode. In regex mode, only a
  // zero-length string is empty, so a regex of a single space is still matched. In plain mode, the
  // query is empty when `parsePlainQueryTerms` yields no terms.
  fun updateFilter(query: String, isRegex: Boolean = false, matchTrackGroups: Boolean = true) {
    val isPlainEmpty = if (isRegex) query.isEmpty() else FilterablePanel.parsePlainQueryTerms(query).isEmpty()
    if (isPlainEmpty) {
      // An empty query clears any filtering by including every panel the callback visits.
      group.updateFilter { Panel.FilterValue.Include }
      return
    }

    // The matcher is created once, outside the callback, and reused for every panel.
    val matcher = FilterablePanel.QueryMatcher.create(query, isRegex)

    group.updateFilter { panel  ->
      when (panel) {
        is FilterablePanel -> {
          // With `matchTrackGroups` false, a `Grouper` is never tested against the matcher, so a
          // group name that matches the query does not include the group.
          if (!matchTrackGroups && panel is Panel.Grouper) {
            // If the user chose not to match the track groups, don't match the group itself,
            // but continue to descend (and potentially match children tracks)
            Panel.FilterValue.DescendOrExclude
          } else if (panel.include(matcher)) {
            // Include only matched candidate panels.
            Panel.FilterValue.Include
          } else {
            // A filterable panel that fails to match gets the same value as a skipped group, so
            // the callback treats both cases identically.
            Panel.FilterValue.DescendOrExclude
          }
        }

        // Panels that can't be filtered themselves: descend into them.
        else -> Panel.FilterValue.DescendOrInclude
      }
    }
  }
}
