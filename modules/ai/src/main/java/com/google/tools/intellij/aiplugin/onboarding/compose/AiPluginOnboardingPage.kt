package com.google.tools.intellij.aiplugin.onboarding.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import com.google.tools.intellij.aiplugin.experimentation.ExperimentationFlagsService
import com.google.tools.intellij.aiplugin.flag.FeatureFlagsService
import com.google.tools.intellij.aiplugin.onboarding.controller.GcpProjectSelectionController
import com.google.tools.intellij.aiplugin.tier.UserTierService
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

/**
 * The AI plug-in's onboarding after sign-in: with tier-aware onboarding, [TierBasedComposePage] until the user's tier
 * is ready; without it, [GcpProjectComposeOnboardingPage] until a Google Cloud project is chosen. Answers whether it
 * shows a page (else the chat follows).
 */
@Composable
fun AiPluginOnboardingPage(project: Project, modifier: Modifier): Boolean {
  val scope = rememberCoroutineScope()
  // Read so that the page follows the experiments once they are read (they may turn tier-aware onboarding off).
  service<ExperimentationFlagsService>().experiments.collectAsState().value
  if (service<FeatureFlagsService>().tierAwareOnboardingEnabled()) {
    val tierState by UserTierService.getInstance().currentState.collectAsState()
    if (tierState is UserTierService.State.Ready) return false
    TierBasedComposePage(modifier, project, scope)
    return true
  }
  val controller = remember(project) { GcpProjectSelectionController(project, false) }
  val selectedProject by controller.selectedProjectName.collectAsState()
  if (selectedProject != null) return false
  GcpProjectComposeOnboardingPage(selectedProject, modifier, controller::onSelectProject)
  return true
}
