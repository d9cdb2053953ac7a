package com.android.tools.sherlock.common.system.views.perfetto.trace

import com.android.tools.sherlock.common.system.perfetto.models.state.PerfettoTraceState
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.FlagHandler
import javax.swing.JButton
import javax.swing.JMenuItem
import javax.swing.JPopupMenu

/**
 * The "Reset" dropdown of the trace's toolbar: clears the selection, the flags, or the zoom (showing the whole
 * trace), or all of them; [redraw] repaints the panels after each.
 */
internal class TraceStateResetDropdown(
  private val state: PerfettoTraceState,
  private val flagHandler: FlagHandler,
  private val redraw: () -> Unit,
) : JButton("Reset \u25BE") {
  private val menu = JPopupMenu().apply {
    add(item("Clear Selection") { state.resetSelections() })
    add(item("Clear Flags") { flagHandler.flags = emptyMap() })
    add(item("Show Whole Trace") { state.setVisibleTime(state.traceTime) })
    addSeparator()
    add(item("Reset All") {
      state.resetSelections()
      flagHandler.flags = emptyMap()
      state.setVisibleTime(state.traceTime)
    })
  }

  init {
    isOpaque = false
    toolTipText = "Reset the selection, flags or zoom"
    addActionListener { menu.show(this, 0, height) }
  }

  private fun item(text: String, action: () -> Unit) = JMenuItem(text).apply {
    addActionListener {
      action()
      redraw()
    }
  }
}
