/*
 * Switches the project's onboarding status between completed and not completed after a yes/no
 * confirmation. update reads shouldShowOnboarding from the project's ActiveOnboardingProvider
 * service and labels the action with the direction of the switch. actionPerformed reads the flag
 * again through onboardingState, asks the user, and applies the opposite state.
 */
package com.android.studio.ml.bot.action.internal

import com.android.studio.ml.ActiveOnboardingProvider
import com.android.studio.ml.SmlBundle
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.components.service
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.ui.MessageDialogBuilder

internal class ToggleOnboardingCompletionAction :
  DumbAwareAction(SmlBundle.message("sml.studiobot.internal.resetOnboarding.text.generic")) {

  override fun getActionUpdateThread(): ActionUpdateThread {
    return ActionUpdateThread.BGT
  }

  /**
   * A missing project throws here instead of disabling the action.
   */
  override fun update(e: AnActionEvent) {
    val project = e.project ?: throw IllegalStateException("Can't get project from action event")
    val state = project.service<ActiveOnboardingProvider>().shouldShowOnboarding.value
    val onboardingCompleted = !state
    e.presentation.text =
      if (onboardingCompleted)
        SmlBundle.message("sml.studiobot.internal.resetOnboarding.text.toNotCompleted")
      else SmlBundle.message("sml.studiobot.internal.resetOnboarding.text.toCompleted")
  }

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: throw IllegalStateException("Can't get project from action event")
    val onboardingProvider = project.service<ActiveOnboardingProvider>()
    val onboardingState = onboardingProvider.onboardingState.value
    // A false shouldShowOnboarding means onboarding is completed. It is read before the dialog, so
    // the switch applies to the state the message described.
    val onboardingCompleted = !onboardingState.shouldShowOnboarding.value

    if (
      MessageDialogBuilder.yesNo(
          SmlBundle.message("sml.studiobot.internal.resetOnboarding.dialogTitle"),
          if (onboardingCompleted)
            SmlBundle.message("sml.studiobot.internal.resetOnboarding.dialogMessage.toNotCompleted")
          else SmlBundle.message("sml.studiobot.internal.resetOnboarding.dialogMessage.toCompleted"),
        )
        .ask(e.project)
    ) {
      // Answering no changes nothing. Resetting clears the completion flag and also this project's
      // onboarding-related settings, while marking complete sets only the flag.
      if (onboardingCompleted) {
        onboardingState.setUserHasNotCompletedOnboarding()
        onboardingState.clearOnboardingRelatedSettings(project)
      } else {
        onboardingState.setUserHasCompletedOnboarding()
      }
    }
  }
}
