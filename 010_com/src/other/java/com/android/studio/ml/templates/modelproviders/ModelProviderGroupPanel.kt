/*
 * Builds the left half of the provider settings: the shared provider table wrapped in a toolbar.
 * The add button opens a popup whose local and remote entries each appear only when their feature
 * flag is on. Adding appends an empty ProviderDetails row, selects it and calls the supplied
 * callback to focus the provider-name field. Removing asks for confirmation, deletes the selected
 * row and moves the selection to a neighbour. Gemini rows cannot be removed: the remove button is
 * disabled for them and the removal code checks again. The table and model are the same objects
 * the settings component and info panel use.
 */
package com.android.studio.ml.templates.modelproviders

import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.templates.modelproviders.data.ProviderData
import com.android.studio.ml.templates.modelproviders.data.ProviderDetails
import com.android.studio.ml.templates.modelproviders.data.ProviderType
import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.ui.Messages
import com.intellij.ui.ToolbarDecorator
import com.intellij.ui.table.JBTable
import com.intellij.ui.table.TableView
import com.intellij.util.ui.ListTableModel
import javax.swing.JPanel

/**
 * Responsible for the [ModelProviderSettingsComponent] left panel, responsible for adding and removing providers.
 */
class ModelProviderGroupPanel(private val linkTable: TableView<ProviderDetails>,
                              private val modelProviders: ListTableModel<ProviderDetails>,
                              private val requestFocusOnProviderName: () -> Unit) {

  /**
   * The two actions are built first and then added to the add group only when their flags allow
   * it.
   */
  fun getPanel(): JPanel {
    val localModelProviderAction = object : DumbAwareAction(
      SmlBundle.message("sml.studiobot.settings.modelProviders.addModelProvider.addLocalModelProviderAction")) {
      override fun actionPerformed(e: AnActionEvent) {
        addModelProviderAction(linkTable, modelProviders, ProviderType.LOCAL)
      }
    }
    val remoteModelProviderAction = object : DumbAwareAction(
      SmlBundle.message("sml.studiobot.settings.modelProviders.addModelProvider.addRemoteModelProviderAction")) {
      override fun actionPerformed(e: AnActionEvent) {
        addModelProviderAction(linkTable, modelProviders, ProviderType.REMOTE)
      }
    }

    // If both flags are off, the add group ends up empty.
    val actions = mutableListOf<AnAction>()
    if (StudioBotFlags.instance.isLocalModelsEnabled) {
      actions.add(localModelProviderAction)
    }
    if (StudioBotFlags.instance.isRemoteModelsEnabled) {
      actions.add(remoteModelProviderAction)
    }
    // Being a popup group, the add button opens a menu of the allowed actions instead of running
    // one directly.
    val addGroup = DefaultActionGroup(actions).apply {
      templatePresentation.isPopupGroup = true
      templatePresentation.icon = AllIcons.General.Add
      templatePresentation.text = SmlBundle.message("sml.studiobot.settings.modelProviders.addModelProvider.addButton")
    }

    // The built-in add action is disabled in favour of the popup group. The remove updater greys
    // out removal while a Gemini row is selected.
    return ToolbarDecorator.createDecorator(linkTable).disableAddAction()
      .addExtraAction(addGroup)
      .setRemoveAction { removeModelProviders(linkTable, modelProviders) }
      .setRemoveActionUpdater { !ifGeminiProviderRowSelected() }
      .disableUpAction().disableDownAction()
      .setButtonComparator(SmlBundle.message("sml.studiobot.settings.modelProviders.addModelProvider.addButton"),
                           SmlBundle.message("sml.studiobot.settings.modelProviders.addModelProvider.removeButton"))
      .createPanel()
  }

  private fun addModelProviderAction(linkTable: JBTable,
                                     modelProviders: ListTableModel<ProviderDetails>,
                                     providerType: ProviderType) {
    // Exactly one data field is set. LOCAL gets local data, and every other type gets remote data.
    val localProviderData = if (providerType == ProviderType.LOCAL) ProviderData.LocalProviderData() else null
    val remoteProviderData = if (providerType != ProviderType.LOCAL) ProviderData.RemoteProviderData() else null

    val emptyProvider = ProviderDetails(
      providerType = providerType,
      remoteProviderData = remoteProviderData,
      localProviderData = localProviderData
    )

    // The row count read before addRow is the new row's index. For example, with 3 rows the
    // appended row is at index 3.
    val newRowIndex = modelProviders.rowCount
    modelProviders.addRow(emptyProvider)
    linkTable.setRowSelectionInterval(newRowIndex, newRowIndex)
    // Called after the selection moves, so focus goes to the name field while the new row is
    // selected.
    requestFocusOnProviderName.invoke()
  }

  private fun removeModelProviders(linkTable: JBTable, modelProviders: ListTableModel<ProviderDetails>) {
    // Repeats the updater's check, so removal still stops if the action runs while a Gemini row is
    // selected.
    if (ifGeminiProviderRowSelected()) {
      return
    }

    val userConfirm = Messages.showOkCancelDialog(
      SmlBundle.message("sml.studiobot.settings.modelProviders.removemodelprovider.description"),
      SmlBundle.message("sml.studiobot.settings.modelProviders.removemodelprovider.title"),
      SmlBundle.message("sml.studiobot.settings.modelProviders.removemodelprovider.ok"),
      SmlBundle.message("sml.studiobot.settings.modelProviders.removemodelprovider.cancel"),
      AllIcons.General.Warning)

    // A result of 0 is the OK button. Cancel or closing the dialog leaves the table unchanged.
    if (userConfirm == 0) {
      val selectedRow = linkTable.selectedRow
      // This bounds check also covers the case where nothing is selected, when selectedRow is -1.
      if (selectedRow >= 0 && selectedRow < modelProviders.rowCount) {
        modelProviders.removeRow(selectedRow)
        if (modelProviders.rowCount > 0) {
          // The selection stays at the same index unless that index now falls past the end. For
          // example, removing index 2 of 3 rows selects 1, while removing index 0 selects the new
          // row 0.
          val newSelection = if (selectedRow >= modelProviders.rowCount) modelProviders.rowCount - 1 else selectedRow
          linkTable.setRowSelectionInterval(newSelection, newSelection)
        }
      }
    }
  }

  /**
   * Returns false when no row is selected or the index is out of range.
   */
  private fun ifGeminiProviderRowSelected(): Boolean {
    val selectedRow = linkTable.selectedRow

    if (selectedRow >= 0 && selectedRow < modelProviders.rowCount) {
      val selectedProvider = modelProviders.getItem(selectedRow)

      return selectedProvider.providerType == ProviderType.GEMINI
    }

    return false
  }
}
