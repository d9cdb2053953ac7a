/*
 * Builds the model providers settings UI. A provider table, seeded from the persisted state, gets
 * the add/remove toolbar on the left and an info panel on the right, side by side in a splitter.
 * Both side panels receive the same table and list model, so selection and edits reach each other
 * through those shared objects. The state getter exposes the model's current items. Reset swaps in
 * a new list and selects the first row.
 */
package com.android.studio.ml.templates.modelproviders

import com.android.studio.ml.templates.modelproviders.data.ModelDataStateManager
import com.android.studio.ml.templates.modelproviders.data.ProviderDetails
import com.android.studio.ml.templates.modelproviders.data.ProviderType
import com.intellij.openapi.ui.Splitter
import com.intellij.ui.ScrollPaneFactory
import com.intellij.ui.table.JBTable
import com.intellij.util.ui.ColumnInfo
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.ListTableModel
import java.awt.BorderLayout
import java.awt.Dimension
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.ScrollPaneConstants

class ModelProviderSettingsComponent {
  private var centralSplitter: Splitter
  private var linkTable: JBTable
  private var mainPanel: JPanel = JPanel(BorderLayout())
  private val modelProviders: ListTableModel<ProviderDetails>

  init {
    val columns = arrayOf<ColumnInfo<*, *>>(ProviderDetailsColumns())
    modelProviders = ListTableModel<ProviderDetails>(columns, ModelDataStateManager.getPersistedState(), 0)
    linkTable = JBTable(modelProviders)
    // Row 0 is selected only when rows exist, because JTable throws on a selection interval
    // outside its rows.
    if (linkTable.rowCount > 0) {
      linkTable.setRowSelectionInterval(0, 0)
    }
    linkTable.setFillsViewportHeight(true)
    linkTable.setShowGrid(false)

    val modelManagerPanel: JPanel = ModelProviderGroupPanel(linkTable, modelProviders).panel

    val modelInfoPanel: JPanel = ModelProviderInfoPanel(linkTable, modelProviders).getPanel()

    val leftWrapper: JScrollPane? = ScrollPaneFactory.createScrollPane(modelManagerPanel, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER)
    leftWrapper!!.setBorder(JBUI.Borders.empty())
    val rightWrapper: JScrollPane? = ScrollPaneFactory.createScrollPane(modelInfoPanel, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER)
    rightWrapper!!.setBorder(JBUI.Borders.empty())

    // Create a center panel holding the splitter
    val centerPanel = JPanel(BorderLayout())
    val splitterProportion = 0.25f
    // With false, the splitter places the two panes side by side, and the left pane starts at 25%
    // of the width.
    centralSplitter = Splitter(false, splitterProportion)
    centralSplitter.setFirstComponent(leftWrapper)
    centralSplitter.setSecondComponent(rightWrapper)
    centerPanel.add(centralSplitter, BorderLayout.CENTER)

    mainPanel.add(centerPanel, BorderLayout.CENTER)
    mainPanel.preferredSize = Dimension(600, 600)
  }

  val panel: JComponent?
    get() = mainPanel

  val state: List<ProviderDetails>
    get() {
      // Edits made through the table and its toolbar show up in this list, which the configurable
      // saves or compares with the stored state.
      return modelProviders.items
    }

  /** Selects the first row of [providerType], if there is one. */
  fun select(providerType: ProviderType) {
    // When no row has that type, indexOfFirst gives -1, and the current selection is left as it
    // is.
    val row = modelProviders.items.indexOfFirst { it.providerType == providerType }
    if (row >= 0) linkTable.setRowSelectionInterval(row, row)
  }

  fun reset(uiState: List<ProviderDetails>) {
    // The configurable calls this before select, so row 0 is the default and select can then move
    // the selection to a requested provider type.
    modelProviders.setItems(uiState)
    if (linkTable.rowCount > 0) {
      linkTable.setRowSelectionInterval(0, 0)
    }
  }
}
