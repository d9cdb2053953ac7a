/*
 * Builds the wizard step where the user picks how to get a workspace: a local checkout, or a Cog
 * workspace for internal users. A list on the left picks which option's panel a CardLayout shows
 * on the right. The list's selection listener also writes the chosen option class into the model.
 * On proceeding, the chosen option's fields are checked and applied before the model processes the
 * selection.
 */
package com.android.tools.asfp.wizard.projectimport.step

import com.android.tools.asfp.application.AsfpApplicationManager
import com.android.tools.asfp.wizard.projectimport.model.ProjectImportModel
import com.android.tools.asfp.wizard.projectimport.workspace.AsfpWorkspaceOption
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

class SelectWorkspaceStep(model: ProjectImportModel) : ModelWizardStep<ProjectImportModel>(model,
  "Select Workspace") {

  /**
   * Set once per step. The list and the cards are both built from it, and each option's id is its
   * card key.
   */
  private val workspaceOptions: List<AsfpWorkspaceOption>
  private val workspaceOptionsList: WorkspaceOptionList
  private lateinit var rootPanel: DialogPanel
  /**
   * Kept so the listener from an earlier panel can be removed when the panel is rebuilt.
   */
  private var cardSelectionListener: ListSelectionListener? = null

  init {
    workspaceOptions = buildList {
      add(LocalWorkspaceOption(model))
      // The Cog option exists only for internal builds, so the list has one or two entries.
      if (AsfpApplicationManager.getInstance().isInternal) {
        add(CogWorkspaceOption(model))
      }
    }
    workspaceOptionsList = WorkspaceOptionList(workspaceOptions)
  }

  override fun onEntering() {
    // Rebuilds the whole panel each time the step is entered, which runs createCardPanel again.
    rootPanel = createRootPanel().apply { border = JBUI.Borders.empty(12) }
  }

  override fun onProceeding() {
    val selectedWorkspace = workspaceOptionsList.selectedValue
    // Throws IllegalStateException when the selected option has any validation errors, which
    // blocks proceeding.
    check(selectedWorkspace.validateAll().isEmpty()) {
      "Wizard dialog contains invalid fields"
    }

    // Copies the UI values into the model first, because processWorkspaceSelection reads them.
    selectedWorkspace.uiComponent.apply()
    try {
      model.processWorkspaceSelection(rootPanel)
    }
    finally {
      // Runs even when processing throws, for example when creating a Cog workspace fails, so the
      // Cog list is reloaded either way.
      if (selectedWorkspace is CogWorkspaceOption) {
        selectedWorkspace.loadCogWorkspaces()
      }
    }
  }

  override fun getComponent(): JComponent {
    return rootPanel
  }

  private fun createRootPanel(): DialogPanel {
    return panel {
      row {
        cell(createSideBar()).align(Align.FILL)
        cell(createCardPanel()).align(Align.FILL)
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
    val cardLayout = CardLayout()
    return DialogPanel(cardLayout).apply {
      for (option in workspaceOptions) {
        add(option.uiComponent, option.id)
      }

      // Removes the old listener so repeated onEntering calls leave only one listener, bound to
      // the current CardLayout.
      cardSelectionListener?.let { workspaceOptionsList.removeListSelectionListener(it) }
      cardSelectionListener = ListSelectionListener {
        val selectedType = workspaceOptionsList.selectedValue
        // Selection can be cleared, which gives null here, and that case is ignored.
        if (selectedType != null) {
          model.workspaceOptionType = selectedType::class.java
          cardLayout.show(this, selectedType.id)
        }
      }.also { workspaceOptionsList.addListSelectionListener(it) }

      // Selects the first option. When this changes the selection, the listener shows its card and
      // resets model.workspaceOptionType.
      workspaceOptionsList.selectedIndex = 0
    }
  }
}
