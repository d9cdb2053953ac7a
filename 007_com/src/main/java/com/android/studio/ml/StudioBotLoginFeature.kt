/*
 * Defines the Gemini login feature, which is always available and requests only the Aida OAuth
 * scope. When the GIAS enterprise flag is on, it is hidden from integrations and has no onboarding
 * wizard entry.
 */
package com.android.studio.ml

import com.android.studio.ml.bot.StudioBotFlags
import com.google.gct.login2.LoginFeature
import com.google.gct.login2.OAuthScope

class StudioBotLoginFeature: GeminiLoginFeature() {

  override val key: String = "Gemini"

  override val isAvailable: Boolean
    get() = true

  override val showInIntegrations: Boolean
    get() = !StudioBotFlags.instance.supportGiasEnterprise()

  override val oAuthScopes: Collection<OAuthScope>
    get() = listOf(OAuthScope.Aida)

  /**
   * These getters re-read the flag on each access, so a flag change takes effect without
   * recreating the feature.
   */
  override val onboardingWizardEntry: LoginFeature.OnboardingWizardEntry?
    get() = if (StudioBotFlags.instance.supportGiasEnterprise()) null else super.onboardingWizardEntry
}
