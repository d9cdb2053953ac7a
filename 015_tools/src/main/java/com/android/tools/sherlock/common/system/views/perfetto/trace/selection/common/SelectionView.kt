/*
 * Swing panel that shows the UI built for the trace state's current selections, falling back to an
 * italic hint panel when there is no selection or the selection builds no component. It registers
 * itself as a listener on the state and renders once during construction. Later selection changes
 * and UI-state initialization re-render it the same way. dispose unregisters it from the state.
 */
package com.android.tools.sherlock.common.system.views.perfetto.trace.selection.common

import com.android.tools.sherlock.common.system.perfetto.models.selection.Selection
import com.android.tools.sherlock.common.system.perfetto.models.state.PerfettoTraceState
import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import com.intellij.ui.RelativeFont
import com.intellij.ui.components.JBPanel
import com.intellij.util.application
import com.intellij.util.ui.UIUtil

import java.awt.BorderLayout
import java.awt.GridBagLayout

import javax.swing.JLabel

/** Renders a {@link Selection} of items on a {@link PerfettoTraceState}. */
class SelectionView(private val state: PerfettoTraceState) :
  JBPanel<SelectionView>(BorderLayout()), Disposable, PerfettoTraceState.Listener {

  /** Default view shown when no items are selected. */
  private val emptyStatePanel: JBPanel<*>

  init {
    // Empty state panel.
    val panel = JBPanel<JBPanel<*>>(GridBagLayout())
    panel.isOpaque = false
    val label =
        RelativeFont.ITALIC.install(JLabel("Select an item on the timeline to view details"))
    label.foreground = UIUtil.getLabelDisabledForeground()
    panel.add(label)

    emptyStatePanel = panel

    isOpaque = false

    state.addListener(this)
    // The first render uses the selections already present, so the panel is not blank until the
    // first change event.
    onSelectionChanged(state.selections)
  }

  override fun onUiStateInitialized() {
    onSelectionChanged(state.selections)
  }

  override fun onSelectionChanged(selection: Selection.Selections?) {
    // The update is queued through invokeLater, so it runs later. The disposal check skips any
    // update that was queued before dispose.
    application.invokeLater {
      if (Disposer.isDisposed(this)) {
        return@invokeLater
      }

      // The one emptyStatePanel instance is detached here along with any earlier component, and is
      // then added back rather than rebuilt.
      removeAll()
      if (selection != null) {
        val component = selection.buildUi(state)
        if (component != null) {
          add(component, BorderLayout.CENTER)
        } else {
          add(emptyStatePanel, BorderLayout.CENTER)
        }
      } else {
        add(emptyStatePanel, BorderLayout.CENTER)
      }

      // Both calls are needed after swapping children so the layout is recomputed and the panel is
      // painted again.
      revalidate()
      repaint()
    }
  }

  override fun dispose() {
    state.removeListener(this)
  }
}
