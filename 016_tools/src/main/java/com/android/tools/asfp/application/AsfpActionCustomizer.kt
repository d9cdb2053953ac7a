/*
 * Swaps the welcome screen's create-new-project action for the ASfP import action when the
 * platform builds its action configuration.
 */
package com.android.tools.asfp.application

import androidx.compose.runtime.internal.StabilityInferred
import com.android.tools.asfp.actions.AsfpImportProjectAction
import com.android.tools.idea.startup.Actions
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.impl.ActionConfigurationCustomizer
import com.intellij.openapi.application.ApplicationManager

@StabilityInferred(parameters = 1)
class AsfpActionCustomizer : ActionConfigurationCustomizer {
  override fun customize(actionManager: ActionManager) {
    // In unit test mode the replacement is skipped, so tests keep the stock action registered
    // under that id.
    if (ApplicationManager.getApplication().isUnitTestMode) {
      return
    }

    // Override the action for creating a new project to import an ASfP project
    Actions.replaceAction(
      actionManager, "WelcomeScreen.CreateNewProject",
      AsfpImportProjectAction()
    )
  }
}
