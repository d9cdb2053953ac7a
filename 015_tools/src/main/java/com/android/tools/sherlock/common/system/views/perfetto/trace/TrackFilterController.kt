package com.android.tools.sherlock.common.system.views.perfetto.trace

import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.root.main.MainTracksRootPanel
import java.awt.Component
import javax.swing.JOptionPane

/**
 * The filter of the main tracks: a query (plain terms, or a regular expression) that only matching tracks pass.
 * [onFilterChanged] runs after each change, so the panels are laid out again.
 */
class TrackFilterController(
  private val rootPanel: MainTracksRootPanel,
  private val onFilterChanged: () -> Unit,
) {
  /** The query in force; empty for none. */
  var query: String = ""
    private set

  var isRegex: Boolean = false
    private set

  /** Filters the main tracks by [query]; with [requestFocus] the filter is being edited by the user. */
  fun applyQuery(query: String, isRegex: Boolean = false, requestFocus: Boolean = true) {
    this.query = query
    this.isRegex = isRegex
    rootPanel.updateFilter(query, isRegex)
    onFilterChanged()
  }

  /** Asks for a new query over [owner] (the filter button of the timeline). */
  fun editQuery(owner: Component) {
    val text = JOptionPane.showInputDialog(owner, "Show the tracks matching:", query) ?: return
    applyQuery(text, isRegex)
  }
}
