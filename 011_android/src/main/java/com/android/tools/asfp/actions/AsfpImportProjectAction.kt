/*
 * Starts a three-step wizard that imports an existing ASfP project, and relabels itself when it is
 * shown on the new welcome screen. update only changes how the action looks, while actionPerformed
 * builds one model that every step shares, so each step works on the same state.
 */
package com.android.tools.asfp.actions

import com.android.tools.asfp.wizard.projectimport.model.ProjectImportModel
import com.android.tools.asfp.wizard.projectimport.step.ConfigureProjectStep
import com.android.tools.asfp.wizard.projectimport.step.CustomizeBuildConfigStep
import com.android.tools.asfp.wizard.projectimport.step.SelectWorkspaceStep
import com.android.tools.idea.wizard.model.ModelWizard
import com.android.tools.idea.wizard.ui.SimpleStudioWizardLayout
import com.android.tools.idea.wizard.ui.StudioWizardDialogBuilder
import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.wm.impl.welcomeScreen.NewWelcomeScreen

/** Action used to import an existing ASfP project. */
class AsfpImportProjectAction : DumbAwareAction() {

  /**
   * update touches only the presentation, so it can run on a background thread.
   */
  override fun getActionUpdateThread(): ActionUpdateThread {
    return ActionUpdateThread.BGT
  }

  /**
   * The action is never disabled here; only its label and icons change, depending on where it is
   * shown.
   */
  override fun update(e: AnActionEvent) {
    if (NewWelcomeScreen.isNewWelcomeScreen(e)) {
      e.presentation.text = "New"
      e.presentation.icon = AllIcons.Welcome.CreateNewProjectTab
      e.presentation.selectedIcon = AllIcons.Welcome.CreateNewProjectTabSelected
    } else {
      e.presentation.text = "Import Asfp Project..."
    }
  }

  override fun actionPerformed(anActionEvent: AnActionEvent) {
    // anActionEvent.project is nullable and is passed to the model unchanged.
    val model = ProjectImportModel(anActionEvent.project)
    // Steps appear in the order they are added: workspace selection, project configuration, then
    // build config customization.
    val wizard =
      ModelWizard.Builder()
        .addStep(SelectWorkspaceStep(model))
        .addStep(ConfigureProjectStep(model))
        .addStep(CustomizeBuildConfigStep(model))
        .build()

    // This title belongs to the dialog; the action's own text is set in update.
    StudioWizardDialogBuilder(wizard, "Import ASfP Project")
      .build(SimpleStudioWizardLayout())
      .show()
  }
}
