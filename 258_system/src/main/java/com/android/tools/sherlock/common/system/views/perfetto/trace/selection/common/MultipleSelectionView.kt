/*
 * Builds a panel with one tab for each selection entry whose buildUi result is not null, each tab
 * titled with that selection's title, and places the tabbed pane in the panel's center.
 */
package com.android.tools.sherlock.common.system.views.perfetto.trace.selection.common

import com.android.tools.sherlock.common.system.perfetto.models.selection.Selection
import com.android.tools.sherlock.common.system.perfetto.models.state.PerfettoTraceState
import com.intellij.ui.components.JBPanel
import com.intellij.ui.components.JBTabbedPane
import com.intellij.util.ui.JBUI
import java.awt.BorderLayout
import java.util.NavigableMap

/** A tabbed component presenting one tab per selection that has a UI. */
internal class MultipleSelectionView(
    selections: NavigableMap<Selection.Kind, Selection<*>>,
    state: PerfettoTraceState,
) : JBPanel<MultipleSelectionView>(BorderLayout()) {

  init {
    val tabbedPane =
        JBTabbedPane().apply {
          // Disable default insets between the tabbed pane and tabs
          tabComponentInsets = JBUI.emptyInsets()
        }

    // Tabs follow the map's ascending key order, and entries whose UI is null are dropped, so an
    // empty map leaves the pane with no tabs.
    selections
        .asSequence()
        .mapNotNull { (_, selection) ->
          val title = selection.title
          selection.buildUi(state)?.let { title to it }
        }
        .forEach { tabbedPane.addTab(it.first, it.second) }

    add(tabbedPane, BorderLayout.CENTER)
  }
}
