/*
 * Assembles the provider settings UI around a single ListTableModel and TableView. Both the left
 * group panel and the right info panel receive the same model and table, so edits and selection in
 * one show in the other. The two panels sit in scroll panes inside a side-by-side splitter. state
 * exposes the model's items, which the configurable compares and saves. reset loads a new list
 * while trying to keep the selected row.
 */
package com.android.studio.ml.templates.modelproviders

import com.android.studio.ml.templates.modelproviders.data.ProviderDetails
import com.android.studio.ml.templates.modelproviders.providerinfo.ModelProviderInfoPanel
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Splitter
import com.intellij.ui.ScrollPaneFactory
import com.intellij.ui.table.TableView
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.ListTableModel
import java.awt.BorderLayout
import java.awt.Dimension
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.ScrollPaneConstants

/**
 * Handles the mapping of [ProviderDetails] data class and the [modelProviders] table model.
 */
class ModelProviderSettingsComponent(disposable: Disposable, project: Project) {
  private val mainPanel: JPanel = JPanel(BorderLayout())
  private var centralSplitter: Splitter

  private val linkTable: TableView<ProviderDetails>
  private val modelProviders: ListTableModel<ProviderDetails> = ListTableModel(ProviderDetailsColumns())

  val panel: JComponent
    get() = mainPanel

  /**
   * Read by the configurable in isModified and apply.
   */
  val state: List<ProviderDetails>
    get() = modelProviders.getItems()

  init {
    linkTable = TableView(modelProviders)

    if (linkTable.rowCount > 0) {
      linkTable.setRowSelectionInterval(0, 0)
    }

    linkTable.setFillsViewportHeight(true)
    linkTable.setShowGrid(false)

    val modelProviderInfoPanel = ModelProviderInfoPanel(project, disposable, linkTable, modelProviders)
    // The info panel is built first so this lambda can capture it. After a row is added, the group
    // panel moves focus to the info panel's name field.
    val modelManagerPanel1 =
      ModelProviderGroupPanel(linkTable, modelProviders) { modelProviderInfoPanel.requestFocusOnProviderName() }.getPanel()
    val modelInfoPanel = modelProviderInfoPanel.panel

    val leftWrapper: JScrollPane =
      ScrollPaneFactory.createScrollPane(modelManagerPanel1, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                                         ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER)
    leftWrapper.border = JBUI.Borders.empty()

    val rightWrapper: JScrollPane =
      ScrollPaneFactory.createScrollPane(modelInfoPanel, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                                         ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER)
    rightWrapper.border = JBUI.Borders.empty()

    val centerPanel = JPanel(BorderLayout())
    // The false argument places the panels side by side, and 0.25 gives the left panel a quarter
    // of the width.
    centralSplitter = Splitter(false, 0.25f).apply {
      firstComponent = leftWrapper
      secondComponent = rightWrapper
    }
    centerPanel.add(centralSplitter, BorderLayout.CENTER)
    mainPanel.add(centerPanel, BorderLayout.CENTER)
    mainPanel.preferredSize = Dimension(600, 600)
  }

  fun reset(uiState: List<ProviderDetails>) {
    // The selection is captured before the items are replaced, because replacing them can change
    // or clear it.
    val previouslySelectedRow = linkTable.selectedRow
    modelProviders.items = uiState
    if (linkTable.rowCount > 0) {
      val rowToSelect =
        if (previouslySelectedRow in 0..<modelProviders.rowCount) previouslySelectedRow else 0
      linkTable.setRowSelectionInterval(rowToSelect, rowToSelect)
    }
  }
}
