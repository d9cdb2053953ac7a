/*
 * Adds one checkbox row to the Gemini settings panel, bound to the smart-suggestion flag in the
 * app-level editor settings. setupUi must run before update, because update reuses the row it
 * builds. The row is shown only when the rename flag is on, and shouldEnable decides whether it is
 * enabled, both at build time and on each update.
 */
package com.android.studio.ml.settings

import com.android.studio.ml.ActiveOnboardingProvider
import com.android.studio.ml.Authenticator
import com.android.studio.ml.ConfigurableContributor
import com.android.studio.ml.StudioGeminiBundle
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.bot.configuration.isContextSharingEnabled
import com.android.studio.ml.bot.ui.onboarding.OnboardingState
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.ui.dsl.builder.Panel
import com.intellij.ui.dsl.builder.Row
import com.intellij.ui.dsl.builder.bindSelected

/** Editor settings in Gemini settings UI */
class EditorComponent(val project: Project) :
  ConfigurableContributor.SectionConfigurableContributorComponent {
  override val title = StudioGeminiBundle.message("studio.gemini.settings.title")
  private var isCollapsible = false
  private val editorSettings = service<EditorAiAppSettings>()
  private val botSettings = service<StudioBotAppSettings>()
  private val authenticator = Authenticator.current()
  /**
   * Read once at construction, but shouldEnable re-reads its currentState on every call; a null
   * here keeps the row disabled.
   */
  private val onboardingState =
    project.service<ActiveOnboardingProvider>().onboardingState.value
  /**
   * Assigned only in setupUi; calling update first throws UninitializedPropertyAccessException.
   */
  private lateinit var row: Row

  override fun isCollapsible(): Boolean {
    return isCollapsible
  }

  override fun isVisible(): Boolean {
    return StudioBotFlags.getInstance().isRenameActionEnabled
  }

  override fun setupUi(builder: Panel) {
    row =
      builder
        .row {
          // bindSelected uses the getter to fill the checkbox and the setter when the settings are
          // applied.
          checkBox(StudioGeminiBundle.message("studio.gemini.settings.rename.title"))
            .comment(StudioGeminiBundle.message("studio.gemini.settings.rename.comment"))
            .bindSelected(
              { editorSettings.enableSmartSuggestion },
              { editorSettings.enableSmartSuggestion = it },
            )
        }
        .visible(StudioBotFlags.getInstance().isRenameActionEnabled)
        .enabled(shouldEnable())
  }

  override fun update() {
    row.enabled(shouldEnable())
  }

  /**
   * All three conditions must hold. An onboarding state other than ONBOARDED, or a null one,
   * disables the row.
   */
  private fun shouldEnable(): Boolean {
    return botSettings.isContextSharingEnabled(project) &&
      authenticator.isAuthorized() &&
      onboardingState?.currentState?.value == OnboardingState.State.ONBOARDED
  }
}
