/*
 * Base for providers backed by a GeminiModel: a subclass supplies the model, or null when it
 * cannot be built, and every enabled or ready check follows from that. Completion is always off,
 * geolock never applies, and onboarding goes through the shared onboarding provider.
 */
package com.android.studio.ml.experimental

import com.android.studio.ml.Authenticator
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.ModelProviderDisposable
import com.android.studio.ml.NullCompletionModel
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.bot.ui.ApplicationNameProvider
import com.android.studio.ml.bot.ui.onboarding.OnboardingProvider
import com.android.studio.ml.bot.ui.onboarding.aida.AidaOnboardingProvider
import com.android.studio.ml.bot.ui.onboarding.aida.AidaOnboardingState
import com.android.studio.ml.geolock.GeolockChecker
import com.android.tools.idea.studiobot.Model
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import kotlinx.coroutines.Dispatchers

abstract class GeminiModelProvider : ModelProvider, Disposable {
  init {
    // Tie this provider's lifetime to the application-level ModelProviderDisposable.
    Disposer.register(service<ModelProviderDisposable>(), this)
  }

  /**
   * Null disables the provider; model throws if it is read while this is null, so callers check
   * isEnabled first.
   */
  abstract val backingModel: GeminiModel?
  override val model: Model
    get() = backingModel!!
  override val completionModel: com.android.studio.ml.CompletionModel =
    NullCompletionModel
  override val isEnabled: Boolean
    get() = backingModel != null
  override val isGeoLocked: Boolean
    get() = false
  /**
   * Ready only when enabled and onboarding is no longer pending; a fresh onboarding state is built
   * on each read.
   */
  override val isReadyForUse: Boolean
    get() = isEnabled && !AidaOnboardingState(this).shouldShowOnboarding.value

  override fun createOnboardingProvider(project: Project): OnboardingProvider =
    AidaOnboardingProvider(
      AidaOnboardingState(this),
      Authenticator.current(),
      GeolockChecker.current(),
      Dispatchers.Default,
      ApplicationNameProvider.getInstance(),
      service<StudioBotAppSettings>()
    )

  /**
   * Nothing of its own to release.
   */
  override fun dispose() {}
}
