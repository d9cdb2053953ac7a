/*
 * Builds the toolbar panel around the providers table. An add popup with local and remote entries
 * appends a new provider row and selects it. Remove asks for confirmation, deletes the selected
 * row and moves the selection. The table and its list model come from the caller, so every change
 * made here is visible to anything else that holds that model. Each read of the panel getter
 * builds new actions and a new decorated panel.
 */
package com.android.studio.ml.templates.modelproviders

import com.android.studio.ml.SmlBundle
import com.android.studio.ml.templates.modelproviders.data.ProviderData
import com.android.studio.ml.templates.modelproviders.data.ProviderDetails
import com.android.studio.ml.templates.modelproviders.data.ProviderType
import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.ui.Messages
import com.intellij.ui.ToolbarDecorator
import com.intellij.ui.table.JBTable
import com.intellij.util.ui.ListTableModel
import javax.swing.JPanel

class ModelProviderGroupPanel(private val linkTable: JBTable, private val modelProviders: ListTableModel<ProviderDetails>) {
  val panel: JPanel
    get() {
    val localModelProviderAction: DumbAwareAction = object : DumbAwareAction(SmlBundle.message("sml.studiobot.settings.modelProviders.addModelProvider.addLocalModelProviderAction")) {
      override fun actionPerformed(e: AnActionEvent) {
        addModelProviderAction(linkTable, modelProviders, ProviderType.LOCAL)
      }
    }

    val remoteModelProviderAction: DumbAwareAction = object : DumbAwareAction(SmlBundle.message("sml.studiobot.settings.modelProviders.addModelProvider.addRemoteModelProviderAction")) {
      override fun actionPerformed(e: AnActionEvent) {
        addModelProviderAction(linkTable, modelProviders, ProviderType.REMOTE)
      }
    }

    val addGroup = DefaultActionGroup(localModelProviderAction, remoteModelProviderAction)

    // As a popup group, the two add actions appear as one toolbar button with the Add icon that
    // opens a list of both.
    addGroup.getTemplatePresentation().setPopupGroup(true)
    addGroup.getTemplatePresentation().setIcon(AllIcons.General.Add)
    addGroup.getTemplatePresentation().setText(SmlBundle.message("sml.studiobot.settings.modelProviders.addModelProvider.addButton"))

    // The remove button is disabled while row 0 is selected, so this button can never remove the
    // first provider row. With no selection, getSelectedRow is -1, so the button stays enabled,
    // and removeModelProviders then removes nothing.
    val decorator = ToolbarDecorator.createDecorator(linkTable)
        .disableAddAction()
        .addExtraAction(addGroup)
        .setRemoveAction { removeModelProviders(linkTable, modelProviders) }
        .setRemoveActionUpdater { linkTable.getSelectedRow() != 0 }
        .disableUpAction()
        .disableDownAction()

    // The comparator orders the toolbar buttons by these texts, which puts the add popup ahead of
    // remove.
    val linkPanel = decorator
        .setButtonComparator(SmlBundle.message("sml.studiobot.settings.modelProviders.addModelProvider.addButton"), SmlBundle.message("sml.studiobot.settings.modelProviders.addModelProvider.removeButton"))
        .createPanel()

    return linkPanel
  }

  private fun addModelProviderAction(linkTable: JBTable, modelProviders: ListTableModel<ProviderDetails>, providerType: ProviderType) {
    // LOCAL gets LocalProviderData, and every other type, REMOTE here, gets RemoteProviderData.
    val newProviderDetails = ProviderDetails(
      providerType = providerType,
      providerData = if (providerType == ProviderType.LOCAL) ProviderData.LocalProviderData() else ProviderData.RemoteProviderData()
    )
    // The index is read before addRow, so it names the appended row: with 3 rows, the new row is
    // index 3, and it becomes the selection.
    val newRowIndex = modelProviders.rowCount
    modelProviders.addRow(newProviderDetails)
    linkTable.setRowSelectionInterval(newRowIndex, newRowIndex)
  }

  private fun removeModelProviders(linkTable: JBTable, modelProviders: ListTableModel<ProviderDetails>) {
    val result = Messages.showOkCancelDialog(
        SmlBundle.message("sml.studiobot.settings.modelProviders.removemodelprovider.description"),
        SmlBundle.message("sml.studiobot.settings.modelProviders.removemodelprovider.title"),
        SmlBundle.message("sml.studiobot.settings.modelProviders.removemodelprovider.ok"),
        SmlBundle.message("sml.studiobot.settings.modelProviders.removemodelprovider.cancel"),
      AllIcons.General.Warning
    )

    // Only OK removes anything; Cancel or closing the dialog leaves the table unchanged.
    if (result == Messages.OK) {
      val selectedId = linkTable.getSelectedRow()
      if (selectedId >= 0 && selectedId < modelProviders.rowCount) {
        modelProviders.removeRow(selectedId)
        // When the last row is removed, nothing is selected afterward.
        if (modelProviders.rowCount > 0) {
          // The selection stays at the same index, or moves to the new last row when the removed
          // row was last: removing index 4 of 5 leaves 4 rows and selects index 3.
          val idToBeSelected = if (selectedId >= modelProviders.rowCount) modelProviders.rowCount - 1 else selectedId
          linkTable.setRowSelectionInterval(idToBeSelected, idToBeSelected)
        }
      }
    }
  }
}
