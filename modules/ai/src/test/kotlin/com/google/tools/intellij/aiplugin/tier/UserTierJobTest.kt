/*
 * Runs the tier check against a local CloudCodeServer with a real AiPluginCloudCodePrivateApi,
 * under an Authenticator that reports an already authorized user and a chosen oauth token. settle
 * builds a UserTierService on its own scope and waits up to 20 s for the first Ready or Error
 * state. It then restores the authenticator and API and cancels the scope before returning, so
 * callers inspect a service whose coroutines have stopped. With a token, the free tier should be
 * onboarded; with a null token, the server should refuse with UNAUTHENTICATED.
 */
package com.google.tools.intellij.aiplugin.tier

import cloudcode.CloudCodeServer
import com.android.studio.ml.Authenticator
import com.android.studio.ml.enterprise.GiasUserTypeFetcher
import com.android.studio.ml.enterprise.GiasUserTypeFetcherImpl
import com.android.tools.idea.studiobot.Status
import com.google.api.client.googleapis.json.GoogleJsonResponseException
import com.google.tools.intellij.aiplugin.AiPluginApi
import com.google.tools.intellij.aiplugin.AiPluginCloudCodePrivateApi
import com.google.tools.intellij.aiplugin.util.status
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.ComponentManagerEx
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue
import org.junit.jupiter.api.AfterEach

/** The tier check through the Cloud Code client against the server stand-in, which allows the free tier only. */
class UserTierJobTest {
  private val user = Authenticator.UserInfo(email = "dev@example.com")
  /**
   * Starts when the test instance is created and sets the endpoint before settle creates any
   * client.
   */
  private val server = CloudCodeServer(port = 0, chunkDelayMillis = 0)
    .also { System.setProperty("aiplugin.cloudcode.endpoint", it.rootUrl) }

  /**
   * JUnit 5 creates one instance per test method by default, so each test gets its own server,
   * closed here after the test.
   */
  @AfterEach
  fun stop() = server.close()

  /** The state the tier check settles in for a user signed in with [token]. */
  private fun settle(token: String?): Pair<UserTierService, UserTierService.State> {
    val app = ApplicationManager.getApplication() as ComponentManagerEx
    val signedIn = Authenticator.current()
    val api = AiPluginApi.getInstance()
    app.replaceRegularServiceInstance(Authenticator::class.java, object : Authenticator {
      // Already Authorized, so the tier check does not have to wait for a sign-in.
      override val authenticationState = MutableStateFlow<Authenticator.AuthState>(Authenticator.AuthState.Authorized(user))
      // The refused case passes null here.
      override val oauthToken = token
      override suspend fun logIn(scopes: List<String>) {}
      override suspend fun logOut() {}
    })
    app.replaceRegularServiceInstance(AiPluginApi::class.java, AiPluginCloudCodePrivateApi())
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    try {
      val service = UserTierService(scope)
      val state = runBlocking {
        withTimeout(20_000) {
          // Loading states are skipped; only a settled Ready or Error ends the wait.
          service.currentState.first { it is UserTierService.State.Ready || it is UserTierService.State.Error }
        }
      }
      // A paid (business) account needs a tier with its own project: the free tier's user is a consumer.
      if (state is UserTierService.State.Ready) {
        // Runs only on Ready. It asks GiasUserTypeFetcherImpl about the same user and expects
        // Consumer.
        val kind = runBlocking { GiasUserTypeFetcherImpl().fetchUserType(Authenticator.AuthState.Authorized(user)) }
        assertIs<GiasUserTypeFetcher.Result.Consumer>(kind)
      }
      // The finally block still runs after this return, restoring services before the caller
      // asserts.
      return service to state
    } finally {
      scope.cancel()
      app.replaceRegularServiceInstance(Authenticator::class.java, signedIn)
      app.replaceRegularServiceInstance(AiPluginApi::class.java, api)
    }
  }

  @Test
  fun `the free tier answered is onboarded, and the paid tiers stay closed`() {
    val (service, state) = settle("token")
    assertIs<UserTierService.State.Ready>(state)
    assertEquals(UserTierService.FREE_TIER_ID, service.currentUserTierId)
    // The free tier's project id is expected to begin with "free-tier-".
    assertTrue(state.cloudAiCompanionProjectId.startsWith("free-tier-"))
    // A visible banner means the free tier's privacy notice was not dismissed.
    assertTrue(state.privacyBannerState!!.isVisible)
  }

  @Test
  fun `a tier check the server refuses ends in the error state`() {
    val (service, state) = settle(null)
    assertIs<UserTierService.State.Error>(state)
    // The error must be the JSON error from the client, and its status must map to
    // UNAUTHENTICATED.
    assertEquals(Status.UNAUTHENTICATED, assertIs<GoogleJsonResponseException>(state.error).status())
    // A failed check leaves no tier id.
    assertEquals(null, service.currentUserTierId)
  }
}
