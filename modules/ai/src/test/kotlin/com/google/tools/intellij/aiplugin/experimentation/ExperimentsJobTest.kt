/*
 * Checks that experiment flags are fetched from a local CloudCodeServer, which overrides
 * enableFreeTier to "false", once an Authenticator under test control reports a sign-in. The
 * authenticator's state is a MutableStateFlow that starts LoggedOut, and the test moves it to
 * LoggedIn itself. While logged out, the flag service returns the flag's default; after sign-in,
 * nonDefaultValueUpdates should emit the server's value. A flag the server does not override must
 * keep its default. The original Authenticator and API service are restored in finally.
 */
package com.google.tools.intellij.aiplugin.experimentation

import cloudcode.CloudCodeServer
import com.android.studio.ml.Authenticator
import com.google.tools.intellij.aiplugin.AiPluginApi
import com.google.tools.intellij.aiplugin.AiPluginCloudCodePrivateApi
import com.google.tools.intellij.aiplugin.flag.FeatureFlagsService
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.ComponentManagerEx
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlin.test.Test
import kotlin.test.assertEquals

/** The AI plug-in's experiment flags come from the Cloud Code server once the user is signed in. */
class ExperimentsJobTest {
  @Test
  fun `an experiment turning tier-aware onboarding off is read as the user signs in, other flags keep their defaults`() {
    val server = CloudCodeServer(port = 0, chunkDelayMillis = 0, flags = mapOf(FeatureFlagsService.enableFreeTier.name to "false"))
    System.setProperty("aiplugin.cloudcode.endpoint", server.rootUrl)
    val app = ApplicationManager.getApplication() as ComponentManagerEx
    // The current authenticator and API are captured first so that finally can put them back.
    val signedIn = Authenticator.current()
    val api = AiPluginApi.getInstance()
    // Typed as AuthState, not LoggedOut, so that a LoggedIn value can be assigned later.
    val auth = MutableStateFlow<Authenticator.AuthState>(Authenticator.AuthState.LoggedOut)
    app.replaceRegularServiceInstance(Authenticator::class.java, object : Authenticator {
      override val authenticationState = auth
      override val oauthToken = "token"
      override suspend fun logIn(scopes: List<String>) {}
      override suspend fun logOut() {}
    })
    app.replaceRegularServiceInstance(AiPluginApi::class.java, AiPluginCloudCodePrivateApi())
    try {
      val service = ExperimentationFlagsService()
      // Before sign-in, the test expects the flag's default, true.
      assertEquals(true, service.getValue(FeatureFlagsService.enableFreeTier))
      auth.value = Authenticator.AuthState.LoggedIn(Authenticator.UserInfo(email = "dev@example.com"))
      // `first { !it }` waits, for at most 20 s, until the first update carries false.
      assertEquals(false, runBlocking { withTimeout(20_000) { nonDefaultValueUpdates(service, FeatureFlagsService.enableFreeTier).first { !it } } })
      // This flag is absent from the server's map, so 100 is expected to be its default.
      assertEquals(100L, service.getValue(FeatureFlagsService.folderContextMaxIncludedFiles))
    } finally {
      app.replaceRegularServiceInstance(Authenticator::class.java, signedIn)
      app.replaceRegularServiceInstance(AiPluginApi::class.java, api)
      server.close()
    }
  }
}
