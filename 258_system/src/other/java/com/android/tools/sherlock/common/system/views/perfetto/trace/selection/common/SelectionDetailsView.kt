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
 * Renders Selection details for multi - and single - select scenarios.
 *
 * To use, create a concrete implementation of this class and implement the [createSingleSelectionView] and
 * [createMultiSelectTableModel] methods.
 *
 * A single selection is shown with the view from [createSingleSelectionView]; a multi-selection is shown as a
 * [SelectionTable] backed by the model from [createMultiSelectTableModel]. The `SelectionTable` formats `double` columns
 * and renders [HyperlinkCell] values as clickable links.
 */
internal abstract class SelectionDetailsView<T : Selection<*>>(
    state: PerfettoTraceState,
    selection: T,
) : JBPanel<SelectionDetailsView<*>>(BorderLayout()) {

  /**
   * This runs in the base constructor, so the abstract create methods are called before any
   * subclass property initializers run.
   */
  init {
    val selectionView =
        if (selection.count == 1) {
          createSingleSelectionView(state, selection)
        } else {
          createMultiSelectionView(state, selection)
        }
    add(selectionView, BorderLayout.CENTER)
  }

  protected fun createMultiSelectionView(state: PerfettoTraceState, selection: T): JComponent {
    val tableModel = createMultiSelectTableModel(state, selection)
    val table = SelectionTable(tableModel).apply { showVerticalLines = false }
    // An empty border keeps the scroll pane from drawing its own frame around the table.
    return JBScrollPane(table).apply { border = JBUI.Borders.empty() }
  }

  protected abstract fun createSingleSelectionView(state: PerfettoTraceState, selection: T): JComponent

  protected abstract fun createMultiSelectTableModel(state: PerfettoTraceState, selection: T): TableModel
}
