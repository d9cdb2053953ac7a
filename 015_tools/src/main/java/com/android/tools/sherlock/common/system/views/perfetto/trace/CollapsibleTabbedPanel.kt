package com.android.tools.sherlock.common.system.views.perfetto.trace

import com.android.tools.sherlock.common.system.perfetto.models.selection.Selection
import com.android.tools.sherlock.common.system.perfetto.models.state.PerfettoTraceState
import com.android.tools.sherlock.common.system.views.perfetto.trace.selection.common.SelectionView
import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.awt.BorderLayout
import java.awt.FlowLayout
import javax.swing.JButton
import javax.swing.JPanel

/**
 * The panel under the timeline with the details of the selection. Its header button collapses and expands it
 * ([onCollapsedStateChanged] is told the new state); with [expandOnSelection] a new selection expands it, while
 * [isInfoPanelVisible] says the panel is shown at all. [onRowSelected] is told the slice id of a row picked in it.
 */
class CollapsibleTabbedPanel(
  private val state: PerfettoTraceState,
  val onRowSelected: (Long) -> Unit,
  private val isInfoPanelVisible: () -> Boolean,
  private val expandOnSelection: Boolean,
  private val onCollapsedStateChanged: (Boolean) -> Unit,
) : JPanel(BorderLayout()), Disposable, PerfettoTraceState.Listener {
  val selectionView = SelectionView(state)
  private val toggle = JButton()

  var isExpanded = false
    private set

  init {
    Disposer.register(this, selectionView)
    add(JPanel(FlowLayout(FlowLayout.LEFT, 4, 2)).apply { add(toggle) }, BorderLayout.NORTH)
    add(selectionView, BorderLayout.CENTER)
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
    if (expandOnSelection && selection != null && !selection.isEmpty() && isInfoPanelVisible()) setExpanded(true)
  }

  private fun updateToggle() {
    toggle.text = if (isExpanded) "\u25BE Selection Details" else "\u25B8 Selection Details"
  }

  override fun dispose() {
    state.removeListener(this)
  }
}
