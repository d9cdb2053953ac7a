package com.google.tools.intellij.aiplugin.tier

import com.android.studio.ml.Authenticator
import com.android.studio.ml.ErrorHandler
import com.android.studio.ml.ModelError
import com.android.studio.ml.ModelIssue
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.action.ShowPrivacyOptOutAction
import com.google.api.client.googleapis.json.GoogleJsonResponseException
import com.google.api.services.cloudcode_pa.v1internal.model.IneligibleTier
import com.google.api.services.cloudcode_pa.v1internal.model.LoadCodeAssistRequest
import com.google.api.services.cloudcode_pa.v1internal.model.LoadCodeAssistResponse
import com.google.api.services.cloudcode_pa.v1internal.model.OnboardUserRequest
import com.google.api.services.cloudcode_pa.v1internal.model.OnboardUserResponse
import com.google.api.services.cloudcode_pa.v1internal.model.PrivacyNotice
import com.google.api.services.cloudcode_pa.v1internal.model.ReleaseChannel
import com.google.api.services.cloudcode_pa.v1internal.model.UserTier
import com.google.common.annotations.VisibleForTesting
import com.google.common.base.Stopwatch
import com.google.tools.intellij.aiplugin.AiPluginApi
import com.google.tools.intellij.aiplugin.SmlIjBundle
import com.google.tools.intellij.aiplugin.analytics.AiPluginOnboardingSessionTracking
import com.google.tools.intellij.aiplugin.analytics.UsageTrackerService
import com.google.tools.intellij.aiplugin.experimentation.ExperimentationFlagsService
import com.google.tools.intellij.aiplugin.experimentation.nonDefaultValueUpdates
import com.google.tools.intellij.aiplugin.flag.FeatureFlagsService
import com.google.tools.intellij.aiplugin.logs.GeminiBackendLogger
import com.google.tools.intellij.aiplugin.notification.AiPluginNotificationService
import com.google.tools.intellij.aiplugin.onboarding.HealthChecker
import com.google.tools.intellij.aiplugin.state.AiPluginSettingsProvider
import com.google.tools.intellij.aiplugin.state.DismissalType
import com.google.tools.intellij.aiplugin.state.PrivacyBannerDismissalInfo
import com.google.tools.intellij.aiplugin.util.cloudProjectFromProjectId
import com.google.tools.intellij.aiplugin.util.getReason
import com.intellij.ide.BrowserUtil
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.AnActionEventCompat
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.util.concurrency.AppExecutorUtil
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import javax.swing.event.HyperlinkEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlin.time.Duration
import kotlin.time.Duration.Companion.days
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds

/**
 * Single source of truth for the current user tier and related attributes such as privacy notices.
 *
 * This service calls the `loadCodeAssist` API to fetch the current tier for the user and then
 * the `onboardUser` API to onboard the user to that tier. The progress is exposed as [State]
 * through [currentState]. When the user has to pick a project first, [State.UserInput] is
 * emitted; while onboarding is in progress, [State.OnboardingCall] is emitted.
 */
@Service
class UserTierService(private val coroutineScope: CoroutineScope) {
  companion object {
    private const val CUSTOM_HYPERLINK_PROTOCOL = "aiplugin"
    const val SHOW_PRIVACY_NOTICE_URL = "$CUSTOM_HYPERLINK_PROTOCOL://showPrivacyNotice"
    const val UPGRADE_URI = "https://codeassist.google.com/upgrade"

    const val STANDARD_TIER_ID = "standard-tier"
    const val FREE_TIER_ID = "free-tier"

    fun getInstance(): UserTierService = service<UserTierService>()

    enum class LoadCodeAssistMode {
      FULL_ELIGIBILITY_CHECK,
      HEALTH_CHECK,
    }
  }

    /**
     * This is null in every state except Ready.
     */
    val currentUserTierId: String?
        get() = (currentState.value as? State.Ready)?.currentUserTier?.id

    private val _currentState: MutableStateFlow<State> = MutableStateFlow(State.Unknown)
    val currentState: StateFlow<State> = _currentState.asStateFlow()

  private val backendLogger = GeminiBackendLogger.INSTANCE
  private val ijLogger = Logger.getInstance(UserTierService::class.java)

  private val privacyBannerFrequency = 1.days

  private val upsellNotificationFrequency = 7.days

  private val standardTierResponse =
    LoadCodeAssistResponse().apply {
      allowedTiers =
        listOf(
          UserTier().apply {
            id = STANDARD_TIER_ID
            name = "Gemini Code Assist Standard"
            description = "Unlimited coding assistant with the most powerful Gemini models"
            userDefinedCloudaicompanionProject = true
            isDefault = true
            privacyNotice = PrivacyNotice()
          })
    }

    var lastKnownTierId: String? = null

  var manageSubscriptionUri: String = ""

  data class PrivacyBanner(
    val privacyIssue: ModelIssue.PrivacyNotice,
    val isVisible: Boolean,
  )

  sealed class State {
    object Unknown : State()

    object LoadCodeAssistCall : State()

    /**
     * This state can be used to notify the UI layer that the caller should prompt the user for
     * information.
     *
     * [allowedTiers] contains the list of onboardable tiers selectable by the user.
     */
    data class UserInput(
      val currentUserTier: UserTier?,
      val allowedTiers: List<UserTier>,
      val ineligibleTiers: List<IneligibleTier>,
    ) : State()

    /**
     * This state can be used to notify the UI layer that some service may be updating
     * state/settings.
     *
     * This typically involves a call to the onboard-user API.
     */
    data class OnboardingCall(val tierToOnboard: UserTier) : State()

    /** Represents the state when the current
     *  tier is active and the plugin is ready for user interaction.
     *
     * @property userInfo The authenticated user's information.
     * @property currentUserTier The currently active user tier.
     * @property cloudAiCompanionProjectId The ID of the associated Cloud AI Companion project.
     * @property privacyBannerState The state of the privacy banner, if applicable.
     * @property releaseChannel The release channel for the current tier, if specified.
     */
    data class Ready(
      val userInfo: Authenticator.UserInfo,
      val currentUserTier: UserTier,
      val cloudAiCompanionProjectId: String,
      val privacyBannerState: PrivacyBanner?,
      val releaseChannel: ReleaseChannel? = null,
    ) : State()

    /**
     * Represents a state where an error occurred during the tier check or onboarding process.
     *
     * @property error The exception that caused the error.
     * @property projectIdInSettings The project ID configured in settings at the time of the error,
     *   if any. Used to detect configuration changes.
     * @property modelError Optional detailed information about the error as a ModelError, if
     *   available.
     */
    data class Error(
      val error: Exception,
      val projectIdInSettings: String?,
      val modelError: ModelError?,
    ) : State()
  }

  private val scheduledPrivacyBannerFuture = AtomicReference<ScheduledFuture<*>?>(null)

  /** An action that permanently dismisses the privacy banner. */
  @VisibleForTesting
  val dismissPrivacyNoticeAction: AnAction =
    object : AnAction(SmlIjBundle.message("aiplugin.freetier.privacy.banner.dismiss")) {
      override fun actionPerformed(e: AnActionEvent) {
        permanentlyDismissPrivacyBanner()
      }
    }

  private val temporarilyDismissPrivacyNotice = {
    ijLogger.info("Temporarily dismissing privacy banner.")
    AiPluginSettingsProvider.getInstance()
      .updatePrivacyBannerDismissed(
        PrivacyBannerDismissalInfo(
          DismissalType.DISMISSED_TEMPORARILY,
          Clock.System.now().toEpochMilliseconds(),
        )
      )
    _currentState.update { state ->
      when (state) {
        is State.Ready ->
          state.copy(privacyBannerState = state.privacyBannerState?.copy(isVisible = false))
        else -> state
      }
    }
  }

  private val privacyBannerText =
    SmlIjBundle.message(
      "aiplugin.freetier.privacy.banner.markdown",
      UserTierService.SHOW_PRIVACY_NOTICE_URL,
    )
  private val minorPrivacyNotice = SmlIjBundle.message(
    "aiplugin.freetier.privacy.minor.banner.markdown",
  )

  init {
      val authenticationState = Authenticator.current().authenticationState

    val enableFreeTierFlow =
      nonDefaultValueUpdates(
        service<ExperimentationFlagsService>(),
        FeatureFlagsService.enableFreeTier,
      )
    val aiPluginSettings = service<AiPluginSettingsProvider>()
    // Each emission of currentState feeds back into computeNewState, and its result is written
    // back to _currentState, so the service walks Unknown → LoadCodeAssistCall → OnboardingCall or
    // UserInput → Ready one step per emission. The loop settles only when computeNewState returns
    // a state equal to its input, because distinctUntilChanged and the StateFlow both drop equal
    // values.
    combine(
        currentState,
        authenticationState,
        enableFreeTierFlow,
        aiPluginSettings.caicProjectSettingState,
      ) { state, authState, tierAwareOnboardingEnabled, projectIdInSettings ->
        computeNewState(state, authState, tierAwareOnboardingEnabled, projectIdInSettings)
      }
      .distinctUntilChanged()
      .onEach { newState ->
        if (newState !is State.Ready) {
          // Leaving Ready stops any recurring banner check so it cannot mark a stale state
          // visible. getAndUpdate swaps in null and cancels the old future without interrupting
          // it.
          scheduledPrivacyBannerFuture.getAndUpdate { previousFuture ->
            previousFuture?.cancel(false)
            null
          }
        }

        _currentState.value = newState
      }
      .launchIn(coroutineScope)

    currentState
      .onEach { state ->
        ijLogger.debug("Entered state ${state::class.simpleName}")
        // This is the only place lastKnownTierId is written. Upgrade and downgrade detection and
        // the health-check comparison rely on it reflecting the most recent Ready tier.
        if (state is State.Ready) {
          lastKnownTierId = state.currentUserTier.id
        }
      }
      .launchIn(coroutineScope)

    schedulePollingForCurrentTier()
  }

  fun refreshUserTiersInBackground() {
    ijLogger.info("Onboarding restart requested.")
    // Setting this state makes the loop in init call loadCodeAssist again, whatever the previous
    // state was.
    _currentState.value = State.LoadCodeAssistCall
  }

  /**
   * Performs a background check on the user's tier with the backend.
   *
   * If the backend returns a state different from the current one, the [State] of this service
   * is updated. If there is no change in tier, no state update for this service will happen.
   *
   * Errors move this service to the [State.Error] state.
   */
    suspend fun checkWithBackendForTierChange() {
    ijLogger.debug("Background tier check requested.")
    val previousState = _currentState.value

    // An early exit can happen if we are not in a state that allows for tier change check.
    if (previousState !is State.Ready) {
      ijLogger.debug("Not in Ready state during a tier change check")
      return
    }

    val authState = Authenticator.current().authenticationState.value
    if (authState !is Authenticator.AuthState.HasProfileInfo) {
      ijLogger.warn("Cannot perform tier change check as user is not logged in with profile.")
      return
    }

    val projectIdInSettings = service<AiPluginSettingsProvider>().caicProjectSettingState.value

    try {
      val userInfo = authState.profileInfo
      val mode = LoadCodeAssistMode.HEALTH_CHECK
      // The result may be UserInput or OnboardingCall instead of Ready. Writing it to the state
      // hands it to the loop in init, which carries on onboarding from there.
      val newState = startOnboardingFlow(userInfo, projectIdInSettings, mode)

      // The current state may have changed while waiting for the backend.
      when {
        // Only a move out of Ready aborts the result. Another Ready value written meanwhile is
        // still overwritten below.
        _currentState.value !is State.Ready -> {
          ijLogger.debug(
            "Tier change check incomplete as the current state changed during refresh. "
            + "\nCurrentState Expected: $previousState\nCurrentState Actual: ${_currentState.value}"
            + "\nNew State: $newState"
          )
        }

        // State.Ready is a data class, so every field is compared. A difference in banner
        // visibility or release channel also replaces the state, not just a tier change.
        newState != previousState -> {
          ijLogger.info("Tier Change check resulted in a state change to ${newState::class.simpleName}.")
          _currentState.value = newState
        }

        else -> {
          ijLogger.debug("Tier Change Check complete, no change in tier.")
        }
      }
    } catch (e: Exception) {
      if (service<HealthChecker>().isLicenseEnforcementError(e)) {
        service<HealthChecker>().handleLicenseEnforcementError(e)
      }
      // Log the error and transition to the [State.Error] state, unless the state changed
      // in the meantime.
      ijLogger.warn(e)
      val modelError = ModelProvider.activeModelProvider()
        .errorHandler
        .convertExceptionToModelError(e, ErrorHandler.ErrorSource.Onboarding)
      // compareAndSet compares by equality, so the error replaces the state only if it still
      // equals the Ready state read before the backend call. A logout, user switch or manual
      // refresh made in the meantime wins over this error.
      if (!_currentState.compareAndSet(
          previousState,
          State.Error(e, projectIdInSettings, modelError),
        )
      ) {
        ijLogger.debug(
          "Tier change check did not complete as the current state changed during refresh."
        )
      }
    }
  }

  /**
   * Internal method to compute the new state of the user tier.
   *
   * If it is missing any information (e.g. user input), it moves to the state to request for
   * the information. The user input is to be provided by the UI layer.
   */
  @VisibleForTesting
  suspend fun computeNewState(
    state: State,
    authState: Authenticator.AuthState,
    tierAwareOnboardingEnabled: Boolean,
    projectIdInSettings: String?,
  ): State {
    return try {
      when {
        // The auth check comes first, so a logout moves any state, including Ready and Error, back
        // to Unknown. It also guarantees the HasProfileInfo casts in later branches hold.
        !Authenticator.AuthState.hasProfileInfo(authState) -> {
          ijLogger.info("Not logged in.")
          // This can happen if the user is logged out while the onboarding is in progress.
          State.Unknown
        }
        !tierAwareOnboardingEnabled -> {
          ijLogger.info("Tiers disabled.")
          State.Unknown
        }
        state is State.Unknown -> {
          ijLogger.info("Starting onboarding.")
          State.LoadCodeAssistCall
        }
        state is State.LoadCodeAssistCall -> {
          ijLogger.info("Loading tiers.")
          val userInfo = (authState as Authenticator.AuthState.HasProfileInfo).profileInfo
          startOnboardingFlow(userInfo, projectIdInSettings)
        }
        // A UserInput state that still lacks a project falls through to the last branch and stays
        // put until the project setting changes.
        state is State.UserInput &&
          !isUserInputNeeded(state.currentUserTier, state.allowedTiers, projectIdInSettings) -> {
          val tierToOnboard =
            defaultTierToOnboard(state.currentUserTier, state.allowedTiers)
              ?: throw NoTiersAvailableException()
          ijLogger.info("All user input provided, onboarding to ${tierToOnboard.id}.")
          State.OnboardingCall(tierToOnboard)
        }
        state is State.OnboardingCall -> {
          ijLogger.info("Onboarding to ${state.tierToOnboard.id}")
          val userInfo = (authState as Authenticator.AuthState.HasProfileInfo).profileInfo
          onboardToTier(userInfo, state.tierToOnboard, projectIdInSettings)
        }
        state is State.Ready &&
          (authState as Authenticator.AuthState.HasProfileInfo).profileInfo != state.userInfo -> {
          ijLogger.info("User changed, restarting onboarding.")
          // If another user has logged in while this state is active, restart the process again.
          State.Unknown
        }
        // Tiers without a user-defined project ignore the settings project, so changing it never
        // restarts their onboarding.
        state is State.Ready && state.currentUserTier.userDefinedCloudaicompanionProject == true &&
          state.cloudAiCompanionProjectId != projectIdInSettings -> {
          ijLogger.info("Project changed, restarting onboarding.")
          // If the tier uses a user-defined project and the project in settings is not the same as
          // what is onboarded, then force a re-onboard by starting the whole process again.
          State.LoadCodeAssistCall
        }
        // An Error stays until the configured project changes, the user changes or a refresh is
        // requested. Only a project change retries automatically.
        state is State.Error && projectIdInSettings != state.projectIdInSettings -> {
          // If there was an error during onboarding, and the project id has changed we can
          // retry ourselves without user input.
          State.Unknown
        }
        else -> {
          ijLogger.info("Staying in ${state::class.simpleName}")
          state
        }
      }
    } catch (e: Exception) {
      if (service<HealthChecker>().isLicenseEnforcementError(e)) {
        service<HealthChecker>().handleLicenseEnforcementError(e)
      }
      ijLogger.warn(e)
      val modelError = ModelProvider.activeModelProvider()
        .errorHandler
        .convertExceptionToModelError(e, ErrorHandler.ErrorSource.Onboarding)
      State.Error(e, projectIdInSettings, modelError)
    }
  }

  suspend fun startOnboardingFlow(
    userInfo: Authenticator.UserInfo,
    projectIdInSettings: String?,
    loadCodeAssistMode: LoadCodeAssistMode = LoadCodeAssistMode.FULL_ELIGIBILITY_CHECK,
  ): State {
    // Tracking starts on every call, including the background health checks from polling.
    service<UsageTrackerService>().trackOnboardingStart()
    service<AiPluginOnboardingSessionTracking>().startNewStopwatch()
    val stopwatch = Stopwatch.createStarted()
    var response = callLoadCodeAssist(projectIdInSettings, stopwatch, loadCodeAssistMode)
      val currentTier = response.currentTier
      val easyOnboardingEnabled = service<FeatureFlagsService>().isEasyOnboardingEnabled()
      val upgradeFromFreeTierEnabled =
          service<FeatureFlagsService>().isUpgradeFromFreeTierEnabled()

      // Notify the user about an upgrade from the Free tier to the Standard tier.
      if (
          upgradeFromFreeTierEnabled &&
              lastKnownTierId == FREE_TIER_ID &&
              currentTier?.id == STANDARD_TIER_ID
      ) {
          service<UsageTrackerService>().trackTierChangeUpgraded()
          service<AiPluginNotificationService>().notifyUpgradeToStandardTier()
      }

      // Notify the user about a downgrade from the Standard tier to the Free tier.
      if (
          upgradeFromFreeTierEnabled &&
              lastKnownTierId == STANDARD_TIER_ID &&
              currentTier?.id == FREE_TIER_ID
      ) {
          service<UsageTrackerService>().trackTierChangeDowngraded()
          service<AiPluginNotificationService>().notifyDowngradeToFreeTier()
      }

      // In a health check, a tier that differs from the last Ready tier triggers a second call in
      // full eligibility mode. allowedTiers, ineligibleTiers and the project below then come from
      // that second response. On the very first load lastKnownTierId is null, so any non-null tier
      // also triggers it.
      if (
        loadCodeAssistMode === LoadCodeAssistMode.HEALTH_CHECK &&
        (lastKnownTierId != currentTier?.id)
      ) {
          ijLogger.info("lastKnownTierId = $lastKnownTierId, currentUserTier = ${currentTier?.id}")
          // The tier changed, so reload the tiers with the full eligibility check.
          response =
            callLoadCodeAssist(
                      projectIdInSettings,
                      stopwatch,
                      LoadCodeAssistMode.FULL_ELIGIBILITY_CHECK,
                  )
      }

      val allowedTiers = response.allowedTiers ?: emptyList()
      val ineligibleTiers = response.ineligibleTiers ?: emptyList()

    // A blank project id is treated as absent, which sends the flow to user input or onboarding
    // instead of Ready.
    val projectIdFromLoadCodeAssist = response.cloudaicompanionProject?.takeIf { it.isNotBlank() }
    service<UsageTrackerService>()
      .trackOnboardingLoadCodeAssistant(
        defaultTierToOnboard(currentTier, allowedTiers)?.id,
        stopwatch.elapsed(),
      )

    // Attempt to show the upsell notification.
    showUpsellNotificationIfApplicable(currentTier, userInfo.email)

    return if (projectIdFromLoadCodeAssist != null && currentTier != null) {
      // If the project id is found, and a current tier is present, there is no
      // need for user input.
      ijLogger.info("Current tier present (${currentTier.id}).")

      // We need to update the local settings here because the update should be
      // persisted even if onboarding fails later.
      if (
        shouldUpdateLocalProjectSetting(
          currentTier,
          projectIdFromLoadCodeAssist,
          projectIdInSettings,
        )
      ) {
        cloudProjectFromProjectId(projectIdFromLoadCodeAssist, userInfo.email)?.let {
          AiPluginSettingsProvider.getInstance().updateCaicProject(it)
        }
      }
      State.Ready(
        userInfo = userInfo,
        currentUserTier = currentTier,
        cloudAiCompanionProjectId = projectIdFromLoadCodeAssist,
        privacyBannerState = extractPrivacyNoticeAndUpdateSettings(currentTier),
      ).also{
        // The URI is refreshed only when loadCodeAssist leads straight to Ready, and it becomes
        // empty when the response has none.
        manageSubscriptionUri = response.manageSubscriptionUri ?: ""
      }
    } else if (
      !easyOnboardingEnabled &&
        isUserInputNeeded(currentTier, allowedTiers, projectIdInSettings)
    ) {
      ijLogger.info("User input needed.")
      State.UserInput(currentTier, allowedTiers, ineligibleTiers)
    } else {
      val tierToOnboard =
        defaultTierToOnboard(currentTier, allowedTiers) ?: throw NoTiersAvailableException()
      ijLogger.info(
        "No input needed, entering OnboardingCall state for ${tierToOnboard.id}."
      )
      State.OnboardingCall(tierToOnboard)
    }
  }

  /**
   * Shows the upsell notification to Free tier users, unless it was shown recently or the user
   * gets the minor privacy notice.
   */
  @VisibleForTesting
  fun showUpsellNotificationIfApplicable(currentUserTier: UserTier?, userEmail: String) {
      val upgradeFromFreeTierEnabled = service<FeatureFlagsService>().isUpgradeFromFreeTierEnabled()
      val lastNotification =
          AiPluginSettingsProvider.getInstance().getLastUpsellNotificationTimestamp(userEmail)

      if (
          upgradeFromFreeTierEnabled && currentUserTier != null && currentUserTier.id == FREE_TIER_ID
      ) {
          val isMinor = currentUserTier.privacyNotice?.minorNotice ?: false
          // The upsell is limited per email to once every 7 days and is never shown to users who
          // get the minor notice. Example: last shown on day 1, it is next eligible after day 8.
          if (
              !isMinor &&
                  (lastNotification == null ||
                      Clock.System.now() > lastNotification + upsellNotificationFrequency)
          ) {
              service<AiPluginNotificationService>().notifyUpsellForFreeTier()
              AiPluginSettingsProvider.getInstance()
                  .updateLastUpsellNotificationTimestamp(Clock.System.now(), userEmail)
          }
      }
  }

  /** Helper function to decide if local project setting should be updated. */
  private fun shouldUpdateLocalProjectSetting(
    tier: UserTier,
    projectId: String,
    projectIdInSettings: String?,
  ): Boolean =
    tier.userDefinedCloudaicompanionProject == true &&
      (projectIdInSettings == null || projectIdInSettings != projectId)

  private fun schedulePollingForCurrentTier() {
    coroutineScope.launch {
      while (isActive) {
        // The interval is read again each cycle, so a flag change applies from the next wait. The
        // first check happens only after one full interval.
        delay(service<FeatureFlagsService>().getCurrentTierPollingIntervalInMs())
        val state = currentState.value
        val featureFlagsService = service<FeatureFlagsService>()
        // Polling runs only in Ready with the upgrade flag on. Other states are left to the loop
        // in init.
        if (state !is State.Ready || !featureFlagsService.isUpgradeFromFreeTierEnabled()) {
          continue
        }
        ijLogger.debug("Background tier check requested.")
        checkWithBackendForTierChange()
      }
    }
  }

  private fun schedulePrivacyBannerVisibilityUpdatesWithDelay(initialDelay: Duration) {
    scheduledPrivacyBannerFuture.getAndUpdate { previousFuture ->
      previousFuture?.cancel(false)
      AppExecutorUtil.getAppScheduledExecutorService()
        .scheduleWithFixedDelay(
          this::updatePrivacyBannerVisibility,
          initialDelay.inWholeMilliseconds,
          privacyBannerFrequency.inWholeMilliseconds,
          TimeUnit.MILLISECONDS,
        )
    }
  }

  private fun updatePrivacyBannerVisibility() {
    _currentState.update { state ->
      when {
        // Only a Ready state whose tier asks for the notice and whose dismissal has expired is
        // made visible. A Ready without a banner stays without one, since copy is applied to null.
        state is State.Ready &&
          state.currentUserTier.privacyNotice?.showNotice == true &&
          shouldShowPrivacyBanner() -> {
          state.copy(privacyBannerState = state.privacyBannerState?.copy(isVisible = true))
        }
        else -> state
      }
    }
  }

  @VisibleForTesting
  fun extractPrivacyNoticeAndUpdateSettings(currentUserTier: UserTier): PrivacyBanner? {
    val privacyLevel = currentUserTier.privacyNotice
    val showNotice = privacyLevel?.showNotice == true
    val showMinorNotice = privacyLevel?.minorNotice == true
    // A tier with neither notice gets no banner and no scheduled checks.
    if (!showNotice && !showMinorNotice) {
      return null
    }

    val (dismissalType, dismissTimeStamp) =
      AiPluginSettingsProvider.getInstance().getPrivacyBannerDismissed()
    when (dismissalType) {
      DismissalType.DISMISSED_TEMPORARILY -> {
        // A temporary dismissal without a timestamp shows the banner on the first check, scheduled
        // with no delay.
        if (dismissTimeStamp == null) {
          // Show the banner immediately.
          schedulePrivacyBannerVisibilityUpdatesWithDelay(Duration.ZERO)
        } else {
          // Example: dismissed 6 hours ago gives 1 day − 6 hours = 18 hours until the first
          // visibility check. After that the check repeats daily.
          val timeTillReappearance =
            privacyBannerFrequency -
              (Clock.System.now() - Instant.fromEpochMilliseconds(dismissTimeStamp))
          schedulePrivacyBannerVisibilityUpdatesWithDelay(timeTillReappearance)
        }
      }

      // Even after a permanent dismissal a daily check is scheduled. It never sets the banner
      // visible, because shouldShowPrivacyBanner returns false for this type.
      DismissalType.DISMISSED_PERMANENTLY -> {
        // Schedule recurring checks to ensure the notice is up-to-date
        schedulePrivacyBannerVisibilityUpdatesWithDelay(privacyBannerFrequency)
      }

      else -> {}
    }
    val privacyNoticeText =
        // The minor notice takes precedence over the normal notice.
        if (currentUserTier.privacyNotice?.minorNotice == true) minorPrivacyNotice
        else privacyBannerText
    // Visibility is decided now. Later changes come only from the scheduled checks, the dismiss
    // actions or a new Ready state.
    return PrivacyBanner(
        ModelIssue.PrivacyNotice(
          text = privacyNoticeText,
          onDismissHandler = temporarilyDismissPrivacyNotice,
          actionsMap = mapOf(
            SmlIjBundle.message("aiplugin.freetier.privacy.banner.dismiss") to
              this::permanentlyDismissPrivacyBanner
          ),
          onUrlClick = this::handleUrlClick,
        ),
        shouldShowPrivacyBanner(),
      )
  }

  private fun shouldShowPrivacyBanner(): Boolean {
    val (dismissalType, dismissalTimestamp) =
      AiPluginSettingsProvider.getInstance().getPrivacyBannerDismissed()
    return when (dismissalType) {
      // A temporary dismissal hides the banner for one day from its timestamp. Example: dismissed
      // at 10:00, it shows again after 10:00 the next day. A missing timestamp shows it at once.
      DismissalType.DISMISSED_TEMPORARILY -> {
        // Check if the banner is temporarily dismissed
        if (
          dismissalTimestamp != null &&
            Instant.fromEpochMilliseconds(dismissalTimestamp).plus(
              privacyBannerFrequency
            ) > Clock.System.now()
        ) {
          ijLogger.info("Not showing privacy banner since it is too soon.")
          false
        } else {
          true
        }
      }

      DismissalType.DISMISSED_PERMANENTLY -> false
      DismissalType.NOT_DISMISSED -> true
    }
  }

  private suspend fun callLoadCodeAssist(
    projectIdInSettings: String?,
    stopwatch: Stopwatch,
    loadCodeAssistMode: LoadCodeAssistMode = LoadCodeAssistMode.FULL_ELIGIBILITY_CHECK,
  ): LoadCodeAssistResponse {
    try {
      return service<AiPluginApi>()
        .loadCodeAssist(
          LoadCodeAssistRequest().also {
            it.cloudaicompanionProject = projectIdInSettings
            // The enum name is sent verbatim as the mode string, so renaming a constant changes
            // the request.
            it.mode = loadCodeAssistMode.name
          }
        )
    } catch (e: Exception) {
      backendLogger.warn("LoadCodeAssist Failed", e)
      service<UsageTrackerService>()
        .trackOnboardingLoadCodeAssistantFailure(stopwatch.elapsed(), e)
      // Without a project in settings, a security policy violation falls back to the Standard tier.
      if (
        projectIdInSettings == null &&
          (e as? GoogleJsonResponseException)?.getReason() == "SECURITY_POLICY_VIOLATED"
      ) {
        backendLogger.warn("VPS-CS error. See b/414598451 for additional details.")
        return standardTierResponse
      }
      throw e
    }
  }

  private fun isUserInputNeeded(
    currentTier: UserTier?,
    allowedTiers: List<UserTier>,
    projectIdInSettings: String?,
  ): Boolean {
    // This throws NoTiersAvailableException when there is neither a current tier nor a default
    // allowed tier, before any project is considered.
    val tierToOnboard = defaultTierToOnboard(currentTier, allowedTiers)

    tierToOnboard ?: throw NoTiersAvailableException()

    return when {
      // User input is needed only for a tier that requires a user-defined project while the
      // settings hold no project. A blank setting counts as missing.
      tierToOnboard.userDefinedCloudaicompanionProject != true -> {
        false
      }

      projectIdInSettings.isNullOrBlank() -> {
        true
      }

      else -> {
        false
      }
    }
  }

  /** Returns the default tier to onboard if no tier is specified by user. */
  fun defaultTierToOnboard(currentUserTier: UserTier?, allowedTiers: List<UserTier>): UserTier? =
    currentUserTier ?: allowedTiers.firstOrNull { it.isDefault == true }

  private suspend fun onboardToTier(
    userInfo: Authenticator.UserInfo,
    tierToOnboard: UserTier,
    projectIdSetting: String?,
  ): State {
    // This throws IllegalStateException, which computeNewState turns into State.Error.
    check(
      service<FeatureFlagsService>().isEasyOnboardingEnabled() ||
        tierToOnboard.userDefinedCloudaicompanionProject != true ||
        projectIdSetting != null
    ) {
      "Tier requires project to be picked before proceeding."
    }

    ijLogger.info("Calling OnboardUser")
    val onboardUserResponse = callOnboardUser(tierToOnboard, projectIdSetting)
    val projectId =
      onboardUserResponse.cloudaicompanionProject?.id?.takeIf {
        !it.isBlank()
      }

      // For a user-defined project tier, a response without a project sends the flow back to user
      // input with empty tier lists. For other tiers the missing project is an error.
      if (projectId.isNullOrBlank()) {
          if ((tierToOnboard.userDefinedCloudaicompanionProject == true)) {
              ijLogger.info(
                  "No project ID found in OnboardUserResponse. Moving the state to get user input on the project"
              )
              return State.UserInput(tierToOnboard, emptyList(), emptyList())
          } else {
              error("No project ID found in OnboardUserResponse for free-tiered user.")
          }
      }

    ijLogger.info("Polling for OnboardUser finished.")

    // We need to update the local settings here because the update should be
    // persisted even if onboarding fails later.
      if (
        shouldUpdateLocalProjectSetting(tierToOnboard, projectId, projectIdSetting)
      ) {
          cloudProjectFromProjectId(projectId, userInfo.email)?.let {
              AiPluginSettingsProvider.getInstance().updateCaicProject(it)
          }
      }

      // Making sure the account is ready by sending a health check request.
      if (tierToOnboard.userDefinedCloudaicompanionProject != true) {
          waitForHealthCheckToPass(projectId)
      }
      // The server-side health-check response is handled for every tier, including those that skip
      // the client-side wait.
      service<HealthChecker>()
          .handleServerSideHealthCheckResponse(tierToOnboard.id, onboardUserResponse)
      val privacyBanner = extractPrivacyNoticeAndUpdateSettings(tierToOnboard)

    ijLogger.info("Onboarded to ${tierToOnboard.id}")
    return State.Ready(
        userInfo = userInfo,
        currentUserTier = tierToOnboard,
        cloudAiCompanionProjectId = projectId,
        privacyBannerState = privacyBanner,
        releaseChannel = onboardUserResponse.releaseChannel,
    )
  }

  private suspend fun callOnboardUser(
    tierToOnboard: UserTier,
    projectIdSetting: String?,
  ): OnboardUserResponse {
    val aiPluginApi = service<AiPluginApi>()
    val onboardUserRequest =
      OnboardUserRequest().also {
        it.tierId = tierToOnboard.id
        // Only tiers with a user-defined project send the settings project. For other tiers the
        // backend supplies the project.
        it.cloudaicompanionProject =
          if (tierToOnboard.userDefinedCloudaicompanionProject == true) projectIdSetting else null
      }
    val onboardUserResponse = aiPluginApi.onboardUser(onboardUserRequest)
    return onboardUserResponse
  }

  private suspend fun waitForHealthCheckToPass(projectId: String) {
    val startTime = Clock.System.now()
    val maxWaitTime = 10.minutes
    val healthChecker = service<HealthChecker>()
    // Retries every 5 seconds for up to 10 minutes, about 120 attempts plus call time. If the
    // check never passes, this returns without throwing, so onboarding still reaches Ready.
    while (Clock.System.now() - startTime < maxWaitTime) {
      try {
        ijLogger.info("Waiting for health check.")
          healthChecker.clientSideHealthCheck(projectId)
        ijLogger.info("Health check passed.")
        return
      } catch (e: Exception) {
        ijLogger.info("Health check failed.")
        delay(5.seconds)
      }
    }
  }

  private fun permanentlyDismissPrivacyBanner() {
    ijLogger.info("Permanently dismissing privacy banner")
    AiPluginSettingsProvider.getInstance()
      .updatePrivacyBannerDismissed(PrivacyBannerDismissalInfo(DismissalType.DISMISSED_PERMANENTLY))
    // Permanent dismissal removes the banner from the current Ready state and stops the recurring
    // checks. A later Ready state rebuilds it from the stored dismissal.
    _currentState.update { state ->
      when (state) {
        is State.Ready -> state.copy(privacyBannerState = null)
        else -> state
      }
    }
    scheduledPrivacyBannerFuture.getAndUpdate { previousFuture ->
      previousFuture?.cancel(false)
      null
    }
  }

  fun handlePrivacyNoticeHyperlink(e: HyperlinkEvent) {
    // Hover and exit events are ignored. Only a click acts.
    if (e.eventType != HyperlinkEvent.EventType.ACTIVATED) return

    // A link with the custom aiplugin scheme has no java.net.URL handler, so its event has no URL
    // and only the description carries the link.
    val url = e.url?.toString()
    if (url.isNullOrBlank()) {
      // Fall back to the description for clicks that do not surface a URL.
      e.description?.let { handleUrlClick(it) }
      return
    }

    handleUrlClick(url)
  }

  /**
   * Handles a URL click by either opening it in the browser or processing it via an internal
   * handler.
   */
  private fun handleUrlClick(url: String) {
    when {
      // The "http" prefix also matches https. Links that are neither web links nor the privacy
      // notice link are ignored.
      url.startsWith("http") -> BrowserUtil.browse(url)
      url.contains("$CUSTOM_HYPERLINK_PROTOCOL://showPrivacyNotice") -> {
        val action =
          ShowPrivacyOptOutAction(
            coroutineScope,
            SmlIjBundle.message("aiplugin.freetier.privacy.banner.learnMoreAction.title"),
          )
        action.actionPerformed(getActionEvent(action))
      }
    }
  }

  private fun getActionEvent(action: AnAction): AnActionEvent {
    val context = DataContext.EMPTY_CONTEXT
    return AnActionEventCompat.createFromAnAction(action, null, "", context)
  }

  @VisibleForTesting
  fun updateUserTierState(state: State) {
    _currentState.value = state
  }
}
