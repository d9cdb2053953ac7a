/*
 * Lays out the given filter bar and a state-reset dropdown left to right with no gaps between
 * them. The trace state, flag handler and redraw callback are passed unchanged to the dropdown,
 * and the toolbar keeps no reference to them.
 */
package com.android.tools.sherlock.common.system.views.perfetto.trace

import com.android.tools.sherlock.common.system.perfetto.models.state.PerfettoTraceState
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.FlagHandler
import com.android.tools.sherlock.common.system.views.topbar.FilterBar
import com.intellij.util.ui.JBUI
import java.awt.FlowLayout
import javax.swing.JPanel

/** A unified toolbar for all trace control buttons. */
class TraceControlsToolbar(
  state: PerfettoTraceState,
  flagHandler: FlagHandler,
  filterBar: FilterBar,
  redraw: () -> Unit,
) : JPanel(FlowLayout(FlowLayout.LEFT, 0, 0)) {

  init {
    isOpaque = true
    border = JBUI.Borders.emptyRight(10)
    add(filterBar)
    add(TraceStateResetDropdown(state, flagHandler, redraw))
  }
}
