/*
 * Signs a user in, first with no OAuth scopes and then with every scope after the onboarding is
 * marked finished. It polls AndroidStudioGeminiFlags until the own-key flag reflects the new
 * state.
 */
package com.android.studio.ml.bot.ui.onboarding.aida

import com.android.studio.ml.Authenticator
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.bot.AndroidStudioGeminiFlags
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.google.gct.login2.GoogleLoginService
import com.google.gct.login2.OAuthScope
import kotlin.test.assertFalse
import org.junit.jupiter.api.Test

/** The assistant's onboarding, finished and kept, as the Android IDE's user info reads it when a user signs in. */
class AidaOnboardingStateTest {
  /**
   * Polls every 20 ms for up to 30 seconds and throws IllegalStateException with "timed out" when
   * the limit passes.
   */
  private fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 30_000
    while (!condition()) {
      check(System.currentTimeMillis() < end) { "timed out" }
      Thread.sleep(20)
    }
  }

  @Test
  fun `with the onboarding finished an authorized sign-in is a free user, whom the own-key settings are open to`() {
    System.setProperty("studio.flags.gemini.bring.your.own.key.enabled", "true")
    val login = GoogleLoginService.getInstance()
    val onboarding = AidaOnboardingState(ModelProvider.defaultModelProvider())
    val flags = AndroidStudioGeminiFlags()
    try {
      login.logOutAllUsers()
      // An empty scope list gives a signed-in user who has not authorized any scope, so the
      // own-key flag must stay off.
      login.logIn(emptyList())
      waitFor { Authenticator.current().authenticationState.value is Authenticator.AuthState.LoggedIn }
      assertFalse(flags.isBringYourOwnKeyEnabled, "signed in, not authorized")

      onboarding.setUserHasCompletedOnboarding()
      // With the onboarding finished, a sign-in with all scopes should turn the flag on, which is
      // awaited rather than read once.
      login.logIn(OAuthScope.entries)
      waitFor { flags.isBringYourOwnKeyEnabled }
    }
    finally {
      StudioBotAppSettings.getInstance().isOnboardingCompleted = false
      System.clearProperty("studio.flags.gemini.bring.your.own.key.enabled")
      login.logOutAllUsers()
      login.logIn(emptyList())
    }
  }
}
