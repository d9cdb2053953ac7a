/*
 * Action that opens a two-step wizard for importing an ASfP project and relabels itself by where
 * it is shown. Both steps are given the same ProjectImportModel, so what the workspace step
 * records is what the configure step reads. On the new welcome screen, update makes it a "New" tab
 * with tab icons; elsewhere it keeps a plain menu label.
 */
package com.android.tools.asfp.actions

import androidx.compose.runtime.internal.StabilityInferred
import com.android.tools.asfp.wizard.projectimport.model.ProjectImportModel
import com.android.tools.asfp.wizard.projectimport.step.ConfigureProjectStep
import com.android.tools.asfp.wizard.projectimport.step.SelectWorkspaceStep
import com.android.tools.idea.wizard.model.ModelWizard
import com.android.tools.idea.wizard.ui.SimpleStudioWizardLayout
import com.android.tools.idea.wizard.ui.StudioWizardDialogBuilder
import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.wm.impl.welcomeScreen.NewWelcomeScreen

/**
 * [DumbAwareAction] for importing an existing Asfp Project.
 */
@StabilityInferred(parameters = 0)
class AsfpImportProjectAction : DumbAwareAction() {
  override fun actionPerformed(e: AnActionEvent) {
    // e.project can be null, for example when run from the welcome screen, and the model takes it
    // as given.
    val model = ProjectImportModel(e.project)
    // Steps are added in display order: workspace selection first, then project configuration.
    val wizard = ModelWizard.Builder()
      .addStep(SelectWorkspaceStep(model))
      .addStep(ConfigureProjectStep(model))
      .build()

    val wizardDialog = StudioWizardDialogBuilder(wizard, "Import ASfP Project")
      .build(SimpleStudioWizardLayout())

    wizardDialog.show()
  }

  override fun getActionUpdateThread(): ActionUpdateThread {
    return ActionUpdateThread.BGT
  }

  override fun update(e: AnActionEvent) {
    if (NewWelcomeScreen.isNewWelcomeScreen(e)) {
      e.presentation.text = "New"
      e.presentation.icon = AllIcons.Welcome.CreateNewProjectTab
      e.presentation.selectedIcon = AllIcons.Welcome.CreateNewProjectTabSelected
    } else {
      e.presentation.text = "Import Asfp Project..."
    }
  }
}
