/*
 * Contributes a Gemini settings section with one checkbox bound to
 * EditorAiAppSettings.enableSmartSuggestion, visible only when the AI rename flag is on. The row
 * is enabled only while context sharing is on for the project, the user is authorized and
 * onboarding is not pending. update reapplies the same check to the row.
 */
package com.android.studio.ml.settings

import com.android.studio.ml.Authenticator
import com.android.studio.ml.ConfigurableContributor
import com.android.studio.ml.StudioGeminiBundle
import com.android.studio.ml.ActiveOnboardingProvider
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.bot.configuration.isContextSharingEnabled
import com.android.tools.idea.flags.StudioFlags
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.ui.dsl.builder.Panel
import com.intellij.ui.dsl.builder.Row
import com.intellij.ui.dsl.builder.bindSelected

class EditorComponent(val project: Project) :
  ConfigurableContributor.SectionConfigurableContributorComponent {
  override val title = StudioGeminiBundle.message("studio.gemini.settings.title")
  override val isCollapsible = false

  private val editorSettings = service<EditorAiAppSettings>()
  private val botSettings = service<StudioBotAppSettings>()
  private val authenticator = Authenticator.current()
  /**
   * The onboarding state object is taken once at construction, but shouldEnable reads its
   * shouldShowOnboarding value afresh on each call.
   */
  private val onboardingState = project.service<ActiveOnboardingProvider>().onboardingState.value

  /**
   * This is assigned in setupUi, so update must not run before it, or reading this lateinit
   * property throws.
   */
  private lateinit var row: Row

  override fun isVisible() = StudioFlags.AI_RENAME_ACTION.get()

  override fun setupUi(builder: Panel) {
    with(builder) {
      row =
        row {
            checkBox(StudioGeminiBundle.message("studio.gemini.settings.rename.title"))
              .comment(StudioGeminiBundle.message("studio.gemini.settings.rename.comment"))
              .bindSelected(editorSettings::enableSmartSuggestion) {
                editorSettings.enableSmartSuggestion = it
              }
          }
          .visible(StudioFlags.AI_RENAME_ACTION.get())
          .enabled(shouldEnable())
    }
  }

  override fun update() {
    row.enabled(shouldEnable())
  }

  private fun shouldEnable() =
    botSettings.isContextSharingEnabled(project) && authenticator.isAuthorized() &&
        !onboardingState.shouldShowOnboarding.value
}
