/*
 * Shows the UI built from the trace state's current selections, or a placeholder label when there
 * is no selection or it builds no UI. The view registers itself as a state listener when it is
 * constructed and rebuilds its content on each selection change or UI-state initialization. Each
 * rebuild runs later on the application event queue and is skipped once this object is disposed.
 * Disposing the view removes the listener.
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

internal class SelectionView(private val state: PerfettoTraceState) :
    JBPanel<SelectionView>(BorderLayout()), Disposable, PerfettoTraceState.Listener {

  private val emptyStatePanel =
      JBPanel<JBPanel<*>>(GridBagLayout()).apply {
        isOpaque = false
        add(
            RelativeFont.ITALIC.install(JLabel("Select an item on the timeline to view details"))
                .apply { foreground = UIUtil.getLabelDisabledForeground() }
        )
      }

  init {
    isOpaque = false
    state.addListener(this)
    // Pick up any selection made before the listener was added.
    onSelectionChanged(state.selections)
  }

  override fun onUiStateInitialized() {
    onSelectionChanged(state.selections)
  }

  override fun onSelectionChanged(selection: Selection.Selections?) {
    application.invokeLater {
      // A rebuild queued before disposal can still run after it, so this check returns early
      // instead of changing a disposed panel.
      if (Disposer.isDisposed(this)) {
        return@invokeLater
      }
      removeAll()

      if (selection != null) {
        selection.buildUi(state)?.let { it -> add(it, BorderLayout.CENTER) }
            ?: add(emptyStatePanel, BorderLayout.CENTER)
      } else {
        add(emptyStatePanel, BorderLayout.CENTER)
      }

      revalidate()
      repaint()
    }
  }

  override fun dispose() {
    state.removeListener(this)
  }
}
