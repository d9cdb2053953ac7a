package com.google.tools.intellij.aiplugin.tier

import com.android.studio.ml.Authenticator
import com.android.studio.ml.enterprise.GiasUserTypeFetcher
import com.android.studio.ml.enterprise.GiasUserTypeFetcherImpl
import com.google.api.services.cloudcode_pa.v1internal.model.IneligibleTier
import com.google.api.services.cloudcode_pa.v1internal.model.LoadCodeAssistRequest
import com.google.api.services.cloudcode_pa.v1internal.model.LoadCodeAssistResponse
import com.google.api.services.cloudcode_pa.v1internal.model.OnboardUserRequest
import com.google.api.services.cloudcode_pa.v1internal.model.OnboardUserResponse
import com.google.api.services.cloudcode_pa.v1internal.model.PrivacyNotice
import com.google.api.services.cloudcode_pa.v1internal.model.Project
import com.google.api.services.cloudcode_pa.v1internal.model.UserTier
import com.google.tools.intellij.aiplugin.AiPluginApi
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.ComponentManagerEx
import java.lang.reflect.Proxy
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

/** The tier check against a backend that, like the server stand-in, allows the free tier only. */
class UserTierJobTest {
  private val user = Authenticator.UserInfo(email = "dev@example.com")

  private val unused = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(AiPluginApi::class.java)) { _, method, _ ->
    throw UnsupportedOperationException(method.name)
  } as AiPluginApi

  /** Allows the tiers [allowed] and refuses onboarding to another; the user's tier is the one onboarded to. */
  private inner class Backend(private val allowed: List<UserTier>) : AiPluginApi by unused {
    var current: UserTier? = null
    val onboarded = mutableListOf<String>()

    override suspend fun loadCodeAssist(request: LoadCodeAssistRequest) =
      LoadCodeAssistResponse().setCurrentTier(current).setAllowedTiers(allowed)
        .setIneligibleTiers(listOf(IneligibleTier().setTierId(UserTierService.STANDARD_TIER_ID).setReasonCode("INELIGIBLE_ACCOUNT")))
        .setCloudaicompanionProject(current?.let { "free-project" })

    override suspend fun onboardUser(request: OnboardUserRequest): OnboardUserResponse {
      check(allowed.any { it.id == request.tierId }) { "Tier ${request.tierId} is not allowed" }
      onboarded += request.tierId
      current = allowed.first { it.id == request.tierId }
      return OnboardUserResponse().setCloudaicompanionProject(Project().setId("free-project"))
    }
  }

  private val freeTier =
    UserTier().setId(UserTierService.FREE_TIER_ID).setName("Free").setIsDefault(true)
      .setUserDefinedCloudaicompanionProject(false).setPrivacyNotice(PrivacyNotice().setShowNotice(true))

  private fun settle(backend: Backend): Pair<UserTierService, UserTierService.State> {
    val app = ApplicationManager.getApplication() as ComponentManagerEx
    val authenticator = object : Authenticator {
      override val authenticationState = MutableStateFlow<Authenticator.AuthState>(Authenticator.AuthState.Authorized(user))
      override val oauthToken = "token"
      override suspend fun logIn(scopes: List<String>) {}
      override suspend fun logOut() {}
    }
    val signedIn = Authenticator.current()
    app.replaceRegularServiceInstance(Authenticator::class.java, authenticator)
    app.replaceRegularServiceInstance(AiPluginApi::class.java, backend)
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    try {
      val service = UserTierService(scope)
      val state = runBlocking {
        withTimeout(20_000) {
          service.currentState.first { it is UserTierService.State.Ready || it is UserTierService.State.Error }
        }
      }
      return service to state
    } finally {
      scope.cancel()
      app.replaceRegularServiceInstance(Authenticator::class.java, signedIn)
    }
  }

  @Test
  fun `the free tier answered is onboarded and what the code keeps for paid tiers stays closed`() {
    val backend = Backend(listOf(freeTier))
    val (service, state) = settle(backend)
    assertIs<UserTierService.State.Ready>(state)
    assertEquals(listOf(UserTierService.FREE_TIER_ID), backend.onboarded)
    assertEquals(UserTierService.FREE_TIER_ID, service.currentUserTierId)
    assertEquals("free-project", state.cloudAiCompanionProjectId)
    assertTrue(state.privacyBannerState!!.isVisible)
    // A paid (business) account needs a tier with its own project: the free tier is a consumer's.
    val kind = runBlocking { GiasUserTypeFetcherImpl(backend).fetchUserType(Authenticator.AuthState.Authorized(user)) }
    assertIs<GiasUserTypeFetcher.Result.Consumer>(kind)
  }

  @Test
  fun `an account with no tier allowed ends in the error state`() {
    val (service, state) = settle(Backend(emptyList()))
    assertIs<UserTierService.State.Error>(state)
    assertIs<NoTiersAvailableException>(state.error)
    assertEquals(null, service.currentUserTierId)
  }
}
