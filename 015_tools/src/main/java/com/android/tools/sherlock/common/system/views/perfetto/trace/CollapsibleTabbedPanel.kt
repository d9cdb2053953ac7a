package com.android.tools.sherlock.common.system.views.perfetto.trace

import com.android.tools.sherlock.common.system.perfetto.models.selection.Selection
import com.android.tools.sherlock.common.system.perfetto.models.state.PerfettoTraceState
import com.android.tools.sherlock.common.system.views.perfetto.trace.info.SqlResultTablePanel
import com.android.tools.sherlock.common.system.views.perfetto.trace.selection.common.SelectionView
import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.awt.BorderLayout
import java.awt.FlowLayout
import javax.swing.JButton
import javax.swing.JPanel
import javax.swing.JTabbedPane
import javax.swing.SwingUtilities

/**
 * The panel under the timeline: a "Selection" tab with the details of the selection, and one tab for each SQL result
 * of the trace state (double-clicking a row with a slice id hands it to [onRowSelected]). Its header button collapses
 * and expands it ([onCollapsedStateChanged] is told the new state); with [expandOnSelection] a new selection or a new
 * SQL result expands it, while [isInfoPanelVisible] says the panel is shown at all.
 */
class CollapsibleTabbedPanel(
  private val state: PerfettoTraceState,
  private val onRowSelected: (Long) -> Unit,
  private val isInfoPanelVisible: () -> Boolean,
  private val expandOnSelection: Boolean,
  private val onCollapsedStateChanged: (Boolean) -> Unit,
) : JPanel(BorderLayout()), Disposable, PerfettoTraceState.Listener {
  val selectionView = SelectionView(state)
  val tabs = JTabbedPane()
  private val toggle = JButton()
  private val sqlTabs = mutableMapOf<String, SqlResultTablePanel>()

  var isExpanded = false
    private set

  init {
    Disposer.register(this, selectionView)
    tabs.addTab(SELECTION_TAB, selectionView)
    add(JPanel(FlowLayout(FlowLayout.LEFT, 4, 2)).apply { add(toggle) }, BorderLayout.NORTH)
    add(tabs, BorderLayout.CENTER)
    toggle.addActionListener { setExpanded(!isExpanded) }
    updateToggle()
    state.addListener(this)
  }

  fun setExpanded(expanded: Boolean) {
    if (expanded == isExpanded) return
    isExpanded = expanded
    updateToggle()
    onCollapsedStateChanged(expanded)
  }

  override fun onSelectionChanged(selection: Selection.Selections?) {
    if (selection == null || selection.isEmpty()) return
    SwingUtilities.invokeLater {
      tabs.selectedComponent = selectionView
      if (expandOnSelection && isInfoPanelVisible()) setExpanded(true)
    }
  }

  /** Keeps one tab per SQL result of the state, in its order; a new one is shown. */
  override fun onSqlResultsChanged() {
    SwingUtilities.invokeLater {
      val results = state.activeSqlResults
      val ids = results.map { it.id }.toSet()
      sqlTabs.keys.filterNot { it in ids }.forEach { tabs.remove(sqlTabs.remove(it)) }
      var added: SqlResultTablePanel? = null
      for (result in results) {
        val panel = sqlTabs.getOrPut(result.id) {
          SqlResultTablePanel(onRowSelected) { page ->
            state.activeSqlResults.firstOrNull { it.id == result.id }?.let { sqlTabs[it.id]?.showResult(it.result, page) }
          }
            .also { added = it; tabs.addTab(result.title, it); tabs.setToolTipTextAt(tabs.tabCount - 1, result.query) }
        }
        panel.showResult(result.result, 0)
      }
      added?.let {
        tabs.selectedComponent = it
        if (expandOnSelection && isInfoPanelVisible()) setExpanded(true)
      }
    }
  }

  private fun updateToggle() {
    toggle.text = if (isExpanded) "\u25BE Details" else "\u25B8 Details"
  }

  override fun dispose() {
    state.removeListener(this)
  }

  private companion object {
    const val SELECTION_TAB = "Selection"
  }
}
