/*
 * Keeps a single session state for the signed-in user by watching the authenticator's auth-state
 * flow and turning each state into Resolving, Incomplete or Complete. Init starts two collectors
 * on that flow: one compares consecutive states to clear persisted user info on sign-out, the
 * other resolves the user, may finish onboarding automatically, and publishes the result through
 * updateSessionState. The public completion methods and refreshUserInfo write the same
 * sessionState, so whichever write lands last is what activeUserInfo and shouldShowPrivacyBanner
 * see. Whether onboarding is complete is decided from a per-email user setting and an app-wide
 * setting together.
 */
package com.android.studio.ml.onboarding.common.v2

import com.android.studio.ml.Authenticator
import com.android.studio.ml.ConfigurationEvent
import com.android.studio.ml.GeminiUserInfo
import com.android.studio.ml.GiasUserInfoPersister
import com.android.studio.ml.MetricsReporter
import com.android.studio.ml.UserTierUpgradeEvent
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.combineStateIn
import com.android.studio.ml.bot.configuration.ContextSharingMode
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.bot.configuration.StudioBotUserSettings
import com.android.studio.ml.onboarding.common.GiasUserTypeFetcher
import com.android.studio.ml.onboarding.common.GiasUserTypeFetcherImpl
import com.android.studio.ml.onboarding.common.OnboardingCommonBundle
import com.android.studio.ml.onboarding.common.cloud.GcpSelectionManager
import com.android.studio.ml.onboarding.common.login.GeminiUserResolver
import com.google.studiobot.settings.StudioBotSettings
import com.google.tools.intellij.aiplugin.state.AiPluginSettingsProvider
import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.platform.util.coroutines.flow.mapStateIn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.scan
import kotlinx.coroutines.launch

/**
 * Default implementation of [StudioModelsOnboardingController].
 *
 * Tracks the authentication state and resolves it into a [GeminiUserSessionState]:
 * 1. [GeminiUserSessionState.Resolving]: the user's auth and tier status is being resolved.
 * 2. [GeminiUserSessionState.Incomplete]: the user is not authorized
 *    ([GeminiUserSessionState.IncompleteReason.Unauthorized]) or is authorized but has not
 *    finished onboarding ([GeminiUserSessionState.IncompleteReason.OnboardingIncomplete]).
 * 3. [GeminiUserSessionState.Complete]: the user is authorized and onboarding is complete; the
 *    resolved [GeminiUserInfo] (e.g. [GeminiUserInfo.Consumer] or [GeminiUserInfo.Enterprise])
 *    is available via [activeUserInfo].
 *
 * The state is re-evaluated whenever the authentication state changes, on [refreshUserInfo], and
 * after calls to [completeConsumerOnboarding] or [completeEnterpriseOnboarding].
 */
@Service(Service.Level.APP)
class StudioModelsOnboardingControllerImpl
/**
 * Every dependency is a supplier invoked at each use, so each call looks up or builds the instance
 * at that moment instead of holding one captured at construction.
 */
internal constructor(
  private val coroutineScope: CoroutineScope,
  private val authenticator: () -> Authenticator,
  private val appSettings: () -> StudioBotAppSettings,
  private val userSettings: () -> StudioBotUserSettings,
  private val persister: () -> GiasUserInfoPersister,
  private val giasUserTypeFetcher: () -> GiasUserTypeFetcher,
  private val studioBotFlags: () -> StudioBotFlags,
  private val metricsReporter: () -> MetricsReporter,
  private val gcpSelectionManager: () -> GcpSelectionManager,
  private val aiPluginSettingsProvider: () -> AiPluginSettingsProvider,
) : StudioModelsOnboardingController {

  // Binds each supplier to the matching getInstance or current lookup; the type-fetcher supplier
  // creates a new GiasUserTypeFetcherImpl on every call.
  @Suppress("unused")
  constructor(
    coroutineScope: CoroutineScope
  ) : this(
    coroutineScope,
    { Authenticator.current() },
    { StudioBotAppSettings.getInstance() },
    { StudioBotUserSettings.getInstance() },
    { GiasUserInfoPersister.getInstance() },
    { GiasUserTypeFetcherImpl() },
    { StudioBotFlags.getInstance() },
    { MetricsReporter.getInstance() },
    { GcpSelectionManager.getInstance() },
    {
      // Throws a RuntimeException naming the service class, its class loader and the current
      // client id when the application returns no such service.
      val serviceClass = AiPluginSettingsProvider::class.java
      ApplicationManager.getApplication().getService(serviceClass)
        ?: throw RuntimeException(
          "Cannot find service ${serviceClass.name} (classloader=${serviceClass.classLoader}, client=${ClientId.currentOrNull})"
        )
    },
  )

  // Starts as Resolving until the first auth state is handled.
  override val sessionState: MutableStateFlow<GeminiUserSessionState> =
    MutableStateFlow(GeminiUserSessionState.Resolving)

  /** Returns the active [GeminiUserInfo] if the session is fully onboarded and authorized, else null. */
  override val activeUserInfo: StateFlow<GeminiUserInfo?> =
    sessionState.mapStateIn(coroutineScope, SharingStarted.Eagerly) { state ->
      (state as? GeminiUserSessionState.Complete)?.userInfo
    }

  init {
    logger.info("StudioModelsOnboardingControllerImpl initialized")

    // scan seeds with Initializing and pairs each state with the one before it; only a move from a
    // state carrying profile info to one without it clears the stored info for the old email, e.g.
    // a profile-bearing state for a@x followed by a state without profile info clears a@x once.
    authenticator()
      .authenticationState
      .scan(Authenticator.AuthState.Initializing as Authenticator.AuthState) { old, new ->
        if (old is Authenticator.AuthState.HasProfileInfo && new !is Authenticator.AuthState.HasProfileInfo) {
          logger.info("User logged out; clearing persisted info for ${old.profileInfo.email}")
          persister().clearUserInfo(old.profileInfo.email)
        }
        new
      }
      .launchIn(coroutineScope)

    // collectLatest cancels the work for an earlier auth state when a newer one arrives, so a slow
    // lookup for a previous state is cancelled rather than left to run on.
    coroutineScope.launch {
      authenticator().authenticationState.collectLatest { auth ->
        sessionState.value = GeminiUserSessionState.Resolving

        // Any state other than Authorized, even one carrying profile info, ends here as
        // Unauthorized without resolving the user.
        if (auth !is Authenticator.AuthState.Authorized) {
          sessionState.value =
            GeminiUserSessionState.Incomplete(GeminiUserSessionState.IncompleteReason.Unauthorized)
        } else {
          // Resolution and automatic onboarding may suspend; the resulting state, possibly null,
          // is published only after both finish.
          val initialState = getUserInfoState(auth)
          val resolvedState = checkAndOnboardAutomatically(auth, initialState)
          updateSessionState(resolvedState)
        }
      }
    }
  }

  // The previous user info is read before the update so the analytics event can compare old and
  // new tiers; unlike the init collector, this path reads the current auth value once and never
  // runs automatic onboarding.
  override suspend fun refreshUserInfo(upgradeFlow: UserTierUpgradeEvent.UpgradeFlow) {
    val oldUserInfo = activeUserInfo.value
    val auth = authenticator().authenticationState.value
    val userInfoState = getUserInfoState(auth)
    updateSessionState(userInfoState)

    logUserTierUpgradeAnalytics(
      previousUserInfoState = oldUserInfo,
      currentTierInfoState = (userInfoState as? GeminiUserResolver.UserInfoState.Resolved)?.userInfo,
      upgradeFlow = upgradeFlow,
    )
  }

  // The per-email completed flag is written before updateSessionState, which reads that flag when
  // deciding whether the resolved user counts as Complete.
  override fun completeConsumerOnboarding(userInfo: GeminiUserInfo.Consumer, isDasher: Boolean) {
    metricsReporter()
      .logConfigurationEvent(
        ConfigurationEvent(
          isCompleted = true,
          isGiasConsumer = true,
          isDasher = isDasher,
          tierName = userInfo.tierName,
          tierId = userInfo.tierId,
        )
      )
    val email = userInfo.authorizedUser.profileInfo.email

    userSettings().setIsOnboardingCompleted(email, true)
    updateSessionState(GeminiUserResolver.UserInfoState.Resolved(userInfo))
    logger.info("Finished consumer onboarding for $email")
  }

  // isDasher is true only for UndecidedDasher, and tier fields are null unless the state is
  // Resolved. Both the app-wide and per-email flags are set, yet only a Resolved state can become
  // Complete; the other two kinds become OnboardingIncomplete.
  override fun completeEnterpriseOnboarding(userInfoState: GeminiUserResolver.UserInfoState) {
    val isDasher = userInfoState is GeminiUserResolver.UserInfoState.UndecidedDasher
    val userInfo = (userInfoState as? GeminiUserResolver.UserInfoState.Resolved)?.userInfo
    metricsReporter()
      .logConfigurationEvent(
        ConfigurationEvent(
          isCompleted = true,
          isGiasEnterprise = true,
          isDasher = isDasher,
          tierName = userInfo?.tierName,
          tierId = userInfo?.tierId,
        )
      )
    appSettings().setIsOnboardingCompleted(true)

    // The when covers the three state kinds, each giving the email from where that kind keeps its
    // profile info.
    val email =
      when (userInfoState) {
        is GeminiUserResolver.UserInfoState.Resolved ->
          userInfoState.userInfo.authorizedUser.profileInfo.email
        is GeminiUserResolver.UserInfoState.UndecidedDasher ->
          userInfoState.authState.profileInfo.email
        is GeminiUserResolver.UserInfoState.EnterpriseOnboardingPending ->
          userInfoState.authState.profileInfo.email
      }
    userSettings().setIsOnboardingCompleted(email, true)
    updateSessionState(userInfoState)
    logger.info("Finished enterprise onboarding for $email")
  }

  // Builds a free-tier consumer without Studio Bot access for a Dasher user whose tier was
  // undecided, then records it as consumer onboarding with isDasher true.
  override fun completeFreeDasherOnboarding(
    userInfoState: GeminiUserResolver.UserInfoState.UndecidedDasher
  ) {
    val resolvedUserInfo =
      GeminiUserInfo.Consumer(
        authorizedUser = userInfoState.authState,
        tierId = "free-tier",
        tierName = OnboardingCommonBundle.message("sml.gias.tier.free.display.name"),
        upgradeMessage = OnboardingCommonBundle.message("sml.gias.tier.free.upgrade.message"),
        hasStudioBot = false,
      )
    completeConsumerOnboarding(resolvedUserInfo, true)
  }

  // Emits true only when the session is Complete, this email's onboarding flag is set, the banner
  // is not dismissed, and the agent model's provider class fits the user kind: consumers need
  // AICODE_PROVIDER_CLASS, enterprise users CCPA_PROVIDER_CLASS. A null model id or a user of
  // neither kind yields false, as does an enterprise user on an AICode model.
  override fun shouldShowPrivacyBanner(email: String): StateFlow<Boolean> {
    return coroutineScope.combineStateIn(
      sessionState,
      userSettings().getSettingsFlow(email),
      StudioBotSettings.getInstance().agentModelId,
    ) { state, settings, modelId ->
      if (state !is GeminiUserSessionState.Complete) return@combineStateIn false
      val userInfo = state.userInfo
      val expectedProviderClass = modelId?.providerClass
      val isCorrectModel =
        when {
          GeminiUserInfo.isConsumer(userInfo) -> {
            expectedProviderClass == AICODE_PROVIDER_CLASS
          }
          GeminiUserInfo.isEnterprise(userInfo) -> {
            expectedProviderClass == CCPA_PROVIDER_CLASS
          }
          else -> {
            false
          }
        }

      settings.isOnboardingCompleted && !settings.isPrivacyBannerDismissed && isCorrectModel
    }
  }

  // Only the per-email setting changes; banner flows from shouldShowPrivacyBanner combine that
  // settings flow and so can pick up the change.
  override fun dismissPrivacyBanner(email: String) {
    userSettings().setIsPrivacyBannerDismissed(email, true)
  }

  // Resolved and complete maps to Complete, any other non-null state to OnboardingIncomplete
  // carrying that state, and null to Unauthorized. User info is persisted only in the Complete
  // case and only when the enterprise flag is on.
  private fun updateSessionState(userInfoState: GeminiUserResolver.UserInfoState?) {
    val newState =
      if (
        userInfoState is GeminiUserResolver.UserInfoState.Resolved &&
          isOnboardingComplete(userInfoState)
      ) {
        val userInfo = userInfoState.userInfo
        if (studioBotFlags().supportGiasEnterprise()) {
          persister().storeUserInfo(userInfo)
        }
        GeminiUserSessionState.Complete(userInfo)
      } else if (userInfoState != null) {
        GeminiUserSessionState.Incomplete(
          GeminiUserSessionState.IncompleteReason.OnboardingIncomplete(userInfoState)
        )
      } else {
        GeminiUserSessionState.Incomplete(GeminiUserSessionState.IncompleteReason.Unauthorized)
      }
    sessionState.value = newState
  }

  // Checks in order: the per-email flag alone is enough; failing that, the app-wide flag is
  // required; with it, enterprise users count as complete and consumers only if the stored
  // context-sharing mode is AlwaysShare. Example: a consumer with per-email false, app-wide true
  // and a mode other than AlwaysShare gives false.
  private fun isOnboardingComplete(userInfoState: GeminiUserResolver.UserInfoState?): Boolean {
    if (userInfoState !is GeminiUserResolver.UserInfoState.Resolved) return false
    val userInfo = userInfoState.userInfo

    val email = userInfo.authorizedUser.profileInfo.email
    val settingsFlow = userSettings().getSettingsFlow(email)

    return when {
      settingsFlow.value.isOnboardingCompleted -> true
      !appSettings().isOnboardingCompleted.value -> false
      userInfo is GeminiUserInfo.Enterprise -> true
      else -> appSettings().storedContextSharingMode == ContextSharingMode.AlwaysShare
    }
  }

  /**
   * Completes consumer onboarding automatically if needed, and re-runs enterprise onboarding with
   * the stored project for users who were previously onboarded.
   */
  private suspend fun checkAndOnboardAutomatically(
    auth: Authenticator.AuthState.Authorized,
    userInfoState: GeminiUserResolver.UserInfoState?,
  ): GeminiUserResolver.UserInfoState? {
    if (userInfoState is GeminiUserResolver.UserInfoState.Resolved) {
      val userInfo = userInfoState.userInfo
      // completeConsumerOnboarding publishes a Complete state itself; the unchanged state is still
      // returned and the caller publishes it again.
      if (userInfo is GeminiUserInfo.Consumer && !isOnboardingComplete(userInfoState)) {
        completeConsumerOnboarding(userInfo, isDasher = false)
      }
      return userInfoState
    } else if (userInfoState !is GeminiUserResolver.UserInfoState.EnterpriseOnboardingPending) {
      return userInfoState
    }

    val email = userInfoState.authState.profileInfo.email
    // Either flag counts as prior onboarding.
    val wasPreviouslyOnboarded =
      userSettings().getSettingsFlow(email).value.isOnboardingCompleted ||
        appSettings().isOnboardingCompleted.value

    // Previously onboarded users with a stored project are set up again with that project.
    val lastProjectId = aiPluginSettingsProvider().caicProjectSettingState.value
    if (wasPreviouslyOnboarded && !lastProjectId.isNullOrBlank()) {
      val result = gcpSelectionManager().setupProject(userInfoState, lastProjectId)
      // On success the user is resolved again so the returned state reflects the configured
      // project; on any other result the pending state is returned and the session becomes
      // OnboardingIncomplete.
      return if (result is GcpSelectionManager.SetupResult.Success) {
        logger.info("Automatic enterprise onboarding successful for $email")
        getUserInfoState(auth)
      } else {
        logger.warn("Automatic enterprise onboarding failed for $email")
        userInfoState
      }
    }
    return userInfoState
  }

  private fun logUserTierUpgradeAnalytics(
    previousUserInfoState: GeminiUserInfo?,
    currentTierInfoState: GeminiUserInfo?,
    upgradeFlow: UserTierUpgradeEvent.UpgradeFlow,
  ) {
    // A missing user info on either side is logged as an empty tier name.
    metricsReporter()
      .logUserTierUpgradeEvent(
        UserTierUpgradeEvent(
          previousTier = previousUserInfoState?.tierName ?: "",
          currentTier = currentTierInfoState?.tierName ?: "",
          upgradeFlow = upgradeFlow,
        )
      )
  }

  // Returns null for any non-Authorized state, which updateSessionState turns into Unauthorized.
  private suspend fun getUserInfoState(
    authState: Authenticator.AuthState
  ): GeminiUserResolver.UserInfoState? {
    return if (authState is Authenticator.AuthState.Authorized) {
      GeminiUserResolver.resolveUser(
        authState,
        studioBotFlags(),
        giasUserTypeFetcher(),
        metricsReporter(),
        persister(),
      )
    } else {
      null
    }
  }

  companion object {
    private val logger: Logger = Logger.getInstance(Companion::class.java)

    /**
     * Provider class names compared with the agent model's providerClass in
     * shouldShowPrivacyBanner.
     */
    const val CCPA_PROVIDER_CLASS = "Gemini"
    const val AICODE_PROVIDER_CLASS = "AICode"
  }
}
