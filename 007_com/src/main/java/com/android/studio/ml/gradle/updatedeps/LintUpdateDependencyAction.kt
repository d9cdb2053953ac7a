/*
 * Offers a lint quick fix that hands the project's library updates to the bot's upgrade agent.
 * isAvailable shows the fix only when the feature flag is on, the bot is available, context
 * sharing is on and the chat can take an agent query. invoke then checks login, authorization and
 * onboarding, and shows an error dialog for the first one missing. Only after all of these checks
 * pass does it pass the project to UpdateDependenciesAction.perform. The object serves as its own
 * update provider and ranks with high priority.
 */
package com.android.studio.ml.gradle.updatedeps

import com.android.studio.ml.ActiveOnboardingProvider
import com.android.studio.ml.Authenticator
import com.android.studio.ml.bot.ResponseMode
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.bot.configuration.isContextSharingEnabled
import com.android.studio.ml.bot.ui.onboarding.OnboardingState
import com.android.tools.idea.lint.common.DependencyUpdateProvider
import com.android.tools.idea.studiobot.StudioBot
import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.codeInsight.intention.PriorityAction
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.util.Iconable
import com.intellij.psi.PsiFile
import com.intellij.util.ui.UIUtil
import icons.SmlIcons
import javax.swing.Icon

class LintUpdateDependencyAction  :
  IntentionAction,
  DependencyUpdateProvider,
  Iconable,
  PriorityAction {

  override fun getText(): String {
    return "Update all libraries with Gemini"
  }

  override fun isAvailable(project: Project, editor: Editor?, file: PsiFile?): Boolean {
    val studioBot = StudioBot.getInstance()

    // ENABLED is read once, when UpdateDependenciesAction's companion object is initialized, so
    // later flag changes don't affect this check.
    if (!UpdateDependenciesAction.ENABLED || !studioBot.isAvailable()) {
      return false
    }

    if (!service<StudioBotAppSettings>().isContextSharingEnabled(project)) {
      return false
    }

    // When the chat can't take an agent query right now, the fix is hidden rather than offered and
    // failing later.
    if (!StudioBot.getInstance().chat(project).isReadyToReceiveQuery(ResponseMode.Agent)) {
      return false
    }

    return true
  }

  /**
   * Returning false lets invoke run outside a write action, since perform only analyzes the
   * project and defers the agent run.
   */
  override fun startInWriteAction(): Boolean = false

  override fun invoke(project: Project, editor: Editor?, file: PsiFile?) {
    val authenticator = Authenticator.current()
    // Login is checked before authorization, so a user missing both is told only to log in.
    if (!authenticator.isLoggedIn ||
      !authenticator.isAuthorized) {
      val missing = if (!authenticator.isLoggedIn) "log in" else "authorize Gemini"
      // The dialog must appear on the UI thread; invokeLaterIfNeeded shows it at once when already
      // there.
      UIUtil.invokeLaterIfNeeded {
        Messages.showErrorDialog(
          "Can't upgrade project; you need to $missing first",
          "Upgrade Dependencies"
        )
      }
      return
    }

    // A null anywhere in this chain leaves state null, which is treated the same as not onboarded.
    val state = project.service<ActiveOnboardingProvider>().onboardingState.value?.currentState?.value
    if (state != OnboardingState.State.ONBOARDED) {
      UIUtil.invokeLaterIfNeeded {
        Messages.showErrorDialog(
          "Can't upgrade project; you need to complete Gemini onboarding first",
          "Upgrade Dependencies"
        )
      }
      return
    }

    // The result is ignored, so when there is nothing to update the user sees no message.
    UpdateDependenciesAction.perform(project)
  }

  override fun getFamilyName(): String {
    return getText()
  }

  override fun getIcon(flags: Int): Icon {
    return SmlIcons.Logo
  }

  /**
   * The same instance serves as both the provider and the intention it supplies.
   */
  override fun getUpdateProvider(): IntentionAction {
    return this
  }

  override fun getPriority(): PriorityAction.Priority {
    return PriorityAction.Priority.HIGH
  }
}
