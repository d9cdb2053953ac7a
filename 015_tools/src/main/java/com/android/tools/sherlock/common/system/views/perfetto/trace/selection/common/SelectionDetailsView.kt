package com.android.tools.sherlock.common.system.views.perfetto.trace.selection.common

import com.android.tools.sherlock.common.system.perfetto.models.selection.Selection
import com.android.tools.sherlock.common.system.perfetto.models.state.PerfettoTraceState
import com.intellij.ui.components.JBPanel
import com.intellij.ui.components.JBScrollPane
import com.intellij.util.ui.JBUI

import java.awt.BorderLayout

import javax.swing.JComponent
import javax.swing.table.TableModel

/**
 * Abstract view for a Perfetto trace selection.
 *
 * The selection view may be a single view for displaying information about a single selection
 * or a view that shows detailed information (a list) about multiple selections.
 *
 * Users are required to specify how a single selection is shown and how data is formatted for a
 * multi selection.
 */
abstract class SelectionDetailsView<T : Selection<*>>(state: PerfettoTraceState, selection: T) :
  JBPanel<SelectionDetailsView<*>>(BorderLayout()) {

  /**
   * This runs inside the superclass constructor, so the overridden methods it calls see subclass
   * properties that are not yet initialized. Overrides should rely only on their parameters.
   */
  init {
    // Show the full selection view if requested, otherwise show the multi-selection view to display
    // the list of selected items.
    val selectionView =
      if (showsSingleSelectionView(selection)) {
        createSingleSelectionView(state, selection)
      } else {
        createMultiSelectionView(state, selection)
      }

    add(selectionView, BorderLayout.CENTER)
  }

  /**
   * Returns true if a single selection view should be shown for the provided selection. Returns
   * false if a view with multiple entries should be shown.
   */
  protected open fun showsSingleSelectionView(selection: T): Boolean {
    // A count of zero also falls through to the multi-selection view, which then shows an empty
    // table.
    return selection.count == 1
  }

  /** Creates the UI for a single selection. */
  protected abstract fun createSingleSelectionView(state: PerfettoTraceState, selection: T): JComponent

  /** Builds a multi selection view using the provided selection and state. */
  protected fun createMultiSelectionView(
    state: PerfettoTraceState,
    selection: T,
  ): JComponent {
    // Subclasses supply only the model. The table, scroll pane and borderless styling stay the
    // same for every selection type.
    val tableModel = createMultiSelectTableModel(state, selection)

    val table = SelectionTable(tableModel)
    table.setShowVerticalLines(false)

    return JBScrollPane(table).apply { this.border = JBUI.Borders.empty() }
  }

  /** Builds the table model to display for a multi-selection view. */
  protected abstract fun createMultiSelectTableModel(
    state: PerfettoTraceState,
    selection: T,
  ): TableModel
}
