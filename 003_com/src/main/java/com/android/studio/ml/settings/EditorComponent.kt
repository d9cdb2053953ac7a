/*
 * Adds one checkbox row, bound to the editor's smart-suggestion setting, to the bot settings page
 * when the rename flag is on. setupUi builds and keeps the row; update re-checks whether it is
 * enabled, and showUi and hideUi switch its visibility. The row is enabled only when context
 * sharing, authorization and onboarding all hold.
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

/** Settings section for the Gemini editor features. */
class EditorComponent(val project: Project) :
  ConfigurableContributor.SectionConfigurableContributorComponent {
  override val title: String = StudioGeminiBundle.message("studio.gemini.settings.title")
  override val isCollapsible: Boolean = false

  private val editorSettings: EditorAiAppSettings = service<EditorAiAppSettings>()
  private val botSettings: StudioBotAppSettings = service<StudioBotAppSettings>()
  private val authenticator = Authenticator.current()
  /**
   * The provider's value is taken once, at construction, but shouldEnable still reads currentState
   * afresh on each call.
   */
  private val onboardingState = project.service<ActiveOnboardingProvider>().onboardingState.value
  /**
   * Assigned in setupUi, which a hidden section never gets: update then does nothing. Calling showUi or hideUi first
   * throws UninitializedPropertyAccessException.
   */
  private lateinit var row: Row

  /**
   * Both checks must pass: with the flag off, or with any invoker other than STUDIO_BOT_SETTINGS,
   * the section is hidden.
   */
  override fun isVisible(invoker: ConfigurableContributor.Invoker): Boolean {
    return StudioBotFlags.getInstance().isRenameActionEnabled &&
      invoker == ConfigurableContributor.Invoker.STUDIO_BOT_SETTINGS
  }

  override fun setupUi(builder: Panel) {
    row =
      builder
        .row {
          checkBox(StudioGeminiBundle.message("studio.gemini.settings.rename.title"))
            .comment(StudioGeminiBundle.message("studio.gemini.settings.rename.comment"))
            .bindSelected(
              getter = { editorSettings.enableSmartSuggestion },
              setter = { editorSettings.enableSmartSuggestion = it },
            )
        }
        .visible(StudioBotFlags.getInstance().isRenameActionEnabled)
        .enabled(shouldEnable())
  }

  override fun update() {
    // Re-evaluates only the enabled state; visibility is left to showUi and hideUi.
    if (::row.isInitialized) row.enabled(shouldEnable())
  }

  override fun showUi() {
    row.visible(StudioBotFlags.getInstance().isRenameActionEnabled)
  }

  override fun hideUi() {
    row.visible(false)
  }

  /**
   * All three must hold: an authorized user with context sharing on still gets a disabled row if
   * onboarding is null or not yet ONBOARDED.
   */
  private fun shouldEnable() =
    botSettings.isContextSharingEnabled(project) &&
      authenticator.isAuthorized &&
      onboardingState?.currentState?.value == OnboardingState.State.ONBOARDED
}
