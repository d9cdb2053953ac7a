/*
 * Builds a wizard page in which a list of workspace options on the left drives a card panel on the
 * right that shows the chosen option's form. The options are gathered once, when the step is
 * constructed. The panel is rebuilt each time the step is entered, and a selection listener
 * records the chosen option's class in the model and switches the visible card. On proceeding, the
 * selected option is validated, its form is applied, and the model processes the selection.
 */
package com.android.tools.asfp.wizard.projectimport.step

import com.android.tools.asfp.wizard.projectimport.model.ProjectImportModel
import com.android.tools.asfp.application.AsfpApplicationManager
import com.android.tools.asfp.wizard.projectimport.workspace.AsfpWorkspaceOption
import com.android.tools.asfp.wizard.projectimport.workspace.AsfpWorkspaceOptionProvider
import com.android.tools.asfp.wizard.projectimport.workspace.CogWorkspaceOption
import com.android.tools.asfp.wizard.projectimport.workspace.LocalWorkspaceOption
import com.android.tools.asfp.wizard.projectimport.workspace.WorkspaceOptionList
import com.android.tools.idea.wizard.model.ModelWizardStep
import com.intellij.openapi.ui.DialogPanel
import com.intellij.ui.dsl.builder.Align
import com.intellij.ui.dsl.builder.panel
import com.intellij.util.ui.JBUI
import java.awt.CardLayout
import javax.swing.JComponent
import javax.swing.event.ListSelectionListener

/**
 * This wizard step allows the user to select a project workspace.
 *
 * The user must select an [AsfpWorkspaceOption] and fill out its details.
 */
class SelectWorkspaceStep(
  model: ProjectImportModel
) : ModelWizardStep<ProjectImportModel>(model, "Select Workspace") {

  /**
   * Let extensions inject additional options
   */
  private val workspaceOptions: List<AsfpWorkspaceOption> = buildList {
    // The local option is added first, so selecting index 0 in createCardPanel picks it.
    add(LocalWorkspaceOption(model))
    // The Cog option is added only for internal use.
    if (AsfpApplicationManager.getInstance().isInternal) {
      add(CogWorkspaceOption(model))
    }
    // Extension options are appended after the built-in ones, in extension list order.
    AsfpWorkspaceOptionProvider.EP_NAME.extensionList.forEach { provider ->
      addAll(provider.getOptions(model))
    }
  }

  private val workspaceOptionsList: WorkspaceOptionList = WorkspaceOptionList(workspaceOptions)

  private lateinit var rootPanel: DialogPanel

  private var selectionListener: ListSelectionListener? = null

  override fun onEntering() {
    // getComponent reads this lateinit field, so it fails if called before onEntering.
    rootPanel = createRootPanel()
    rootPanel.border = JBUI.Borders.empty(12)
  }

  override fun onProceeding() {
    // if there are validation errors -> stop
    val selectedWorkspaceOption = workspaceOptionsList.selectedValue
    val errors = selectedWorkspaceOption.validateAll()
    // Throwing here stops the wizard from moving on before any form values are applied.
    if (errors.isNotEmpty()) {
      throw IllegalStateException("Wizard dialog contains invalid fields")
    }

    // Form values are pushed into their bound properties before the model reads them.
    selectedWorkspaceOption.uiComponent.apply()
    try {
      model.processWorkspaceSelection(selectedWorkspaceOption, rootPanel)
    } finally {
      // Runs whether processWorkspaceSelection succeeds or throws.
      selectedWorkspaceOption.onProceeding()
    }
  }

  override fun getComponent(): JComponent {
    return rootPanel
  }

  private fun createRootPanel(): DialogPanel {
    return panel {
      row {
        cell(createSideBar())
          .align(Align.FILL)
        cell(createCardPanel())
          .align(Align.FILL)
      }.resizableRow()
    }
  }

  private fun createSideBar(): DialogPanel {
    return panel {
      row {
        scrollCell(workspaceOptionsList).align(Align.FILL)
      }.resizableRow()
    }
  }

  private fun createCardPanel(): DialogPanel {
    val layout = CardLayout()
    val cardPanel = DialogPanel(layout)
    workspaceOptions.forEach {
      cardPanel.add(it.uiComponent, it.id)
    }

    // Detaches the listener from an earlier build, so repeated entries do not stack listeners that
    // update stale card panels.
    selectionListener?.let { workspaceOptionsList.removeListSelectionListener(it) }
    selectionListener = ListSelectionListener(
      { _ ->
        val selectedWorkspaceOption = workspaceOptionsList.selectedValue
        // The value is null when the selection is cleared, and the card and model type then stay
        // as they were.
        if (selectedWorkspaceOption != null) {
          model.workspaceOptionType = selectedWorkspaceOption.javaClass
          layout.show(cardPanel, selectedWorkspaceOption.id)
        }
      }
    )
    workspaceOptionsList.addListSelectionListener(selectionListener)
    // Selects the first option; when this changes the selection, the new listener shows its card
    // and records its type.
    workspaceOptionsList.selectedIndex = 0
    return cardPanel
  }
}
