/*
 * Builds the Compose content of the Dasher Cloud project page. It holds the project selection
 * prompt with its intro text, the currently chosen project and the controller's selection
 * callback, plus the labels for the page's back and next buttons.
 */
package com.android.studio.ml.enterprise.login

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.unit.dp
import com.android.studio.ml.enterprise.GiasEnterpriseBundle
import com.google.tools.intellij.aiplugin.onboarding.compose.SelectProjectPromptContent
import com.google.tools.intellij.aiplugin.onboarding.controller.GcpProjectSelectionController
import org.jetbrains.jewel.ui.component.Text

/** The business user's project choice on [DasherProjectSelectionPage]: the chosen project and the button to choose one. */
@Composable
internal fun DasherOnboardingContent(controller: GcpProjectSelectionController, projectState: State<String?>) {
  Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
    // Reading projectState.value during composition makes the prompt recompose whenever the chosen
    // project changes, and a selection goes straight to the controller's onSelectProject.
    SelectProjectPromptContent(
      GiasEnterpriseBundle.message("sml.studiobot.onboarding.gcp.project.selection.intro"),
      null,
      projectState.value,
      controller::onSelectProject,
    )
  }
}

@Composable
internal fun backButtonContent() = Text("Back")

@Composable
internal fun nextButtonContent() = Text("Next")
