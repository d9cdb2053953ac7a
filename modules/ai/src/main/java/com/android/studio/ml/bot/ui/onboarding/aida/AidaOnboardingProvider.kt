package com.android.studio.ml.bot.ui.onboarding.aida

import com.android.studio.ml.Authenticator
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.bot.ui.ApplicationNameProvider
import com.android.studio.ml.bot.ui.onboarding.OnboardingProvider
import com.android.studio.ml.geolock.GeolockChecker
import kotlinx.coroutines.CoroutineDispatcher

/** The AIDA provider's onboarding: sign-in with [authenticator], refused where [geolockChecker] finds a geo block. */
class AidaOnboardingProvider(
  override val onboardingState: AidaOnboardingState,
  val authenticator: Authenticator,
  val geolockChecker: GeolockChecker,
  val dispatcher: CoroutineDispatcher,
  val applicationNameProvider: ApplicationNameProvider,
  val settings: StudioBotAppSettings,
) : OnboardingProvider
