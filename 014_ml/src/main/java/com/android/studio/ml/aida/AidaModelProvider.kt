package com.android.studio.ml.aida

import com.android.studio.ml.Authenticator
import com.android.studio.ml.ChatBotEvent
import com.android.studio.ml.ModelIssue
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.ModelProviderDisposable
import com.android.studio.ml.SmlCodeCompletionEventListener
import com.android.studio.ml.SmlCodeEditedListener
import com.android.studio.ml.aida.transform.AidaTransformService
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.bot.ui.ApplicationNameProvider
import com.android.studio.ml.bot.ui.onboarding.OnboardingProvider
import com.android.studio.ml.bot.ui.onboarding.aida.AidaOnboardingProvider
import com.android.studio.ml.bot.ui.onboarding.aida.AidaOnboardingState
import com.android.studio.ml.geolock.GeolockChecker
import com.android.studio.ml.metrics.isAnalyticsOptedIn
import com.android.tools.idea.studiobot.Model
import com.google.tools.intellij.aiplugin.tier.UserTierService
import com.google.tools.intellij.aiplugin.util.PluginInfoUtil
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import org.jetbrains.annotations.TestOnly
import java.util.concurrent.TimeUnit
import kotlin.LazyThreadSafetyMode
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Model provider backed by the Aida service.
 */
class AidaModelProvider(rateLimits: RateLimits = getRateLimits()) : ModelProvider, Disposable {
  override val model: Model = AidaModel()
  /**
   * With the default argument, the hourly limit comes from the flags read once at construction.
   */
  override val completionModel: AidaCompletionModel =
    AidaCompletionModel(rateLimits.completionsPerHour)
  /**
   * Built from model, so model must stay declared above it; otherwise it would receive an
   * uninitialized value.
   */
  override val transformService = AidaTransformService(model)
  override fun displayName() = "Codey"

  override val isEnabled: Boolean
    get() = true

  private val logger = Logger.getInstance(AidaModelProvider::class.java)

  /** Specifies how fast requesting data from the backend should timeout. */
  var chatStreamDeadline: Duration = CHAT_STREAM_DEADLINE
    /**
     * Only tests may change it; otherwise it stays CHAT_STREAM_DEADLINE.
     */
    @TestOnly set

  /**
   * Identifier for this provider.
   */
  override val id = ID

  init {
    // Ties this provider's disposal to the ModelProviderDisposable service. This runs before
    // onboardingState and errorHandler below are initialized.
    Disposer.register(service<ModelProviderDisposable>(), this)
  }

  /**
   * Receives this while errorHandler, declared last, is still unset, so AidaOnboardingState must
   * not read it during construction.
   */
  private val onboardingState = AidaOnboardingState(this)

  override fun createOnboardingProvider(project: Project): OnboardingProvider =
    AidaOnboardingProvider(
      onboardingState,
      Authenticator.current(),
      GeolockChecker.current(),
      Dispatchers.Default,
      ApplicationNameProvider.getInstance(),
      service<StudioBotAppSettings>(),
    )

  /**
   * Computed at most once per provider and never refreshed. SYNCHRONIZED means threads reading it
   * first at the same moment wait for a single check. In unit test mode it is false
   * without checking.
   */
  private val isGeoLockedValue: Boolean by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
    if (ApplicationManager.getApplication().isUnitTestMode)
    // don't check geolocation on unit tests
      false
    else
      AidaGeoLockChecker().isGeoLocked()
  }

  /**
   * Returns if the code assistant is blocked at a location level for the associated ModelProvider.
   *
   * Returns true if the user has authenticated and is geoblocked.
   */
  override val isGeoLocked: Boolean
    get() = Authenticator.current().authenticationState.value.hasAuthorized && isGeoLockedValue

  /**
   * Returns if the user is ready to interact with the ModelProvider.
   *
   * Returns true if the user is not geoblocked and doesn't need to onboard.
   */
  override val isReadyForUse: Boolean
    get() = !isGeoLockedValue && !onboardingState.shouldShowOnboarding.value

  /** Outside the Android IDE, the AI plug-in's tier check hands on its privacy banner while it is visible. */
  override val modelIssueFlow: Flow<ModelIssue>
    get() = if (PluginInfoUtil.isRunningInAndroidStudio()) super.modelIssueFlow
    else UserTierService.getInstance().currentState.map { state ->
      (state as? UserTierService.State.Ready)?.privacyBannerState?.takeIf { it.isVisible }?.privacyIssue ?: ModelIssue.None
    }

  override val completionEventListener: SmlCodeCompletionEventListener
    get() = AidaCompletionEventListener.getInstance()

  override val codeEditedListener: SmlCodeEditedListener
    get() = AidaCodeEditedListener.getInstance()

  override fun reportClientEvent(event: ChatBotEvent) {
    // Only feedback and action events reach the backend; every other event is ignored.
    when (event) {
      is ChatBotEvent.UserFeedback -> sendFeedback(event)
      is ChatBotEvent.ActionInvoked -> logUserInteraction(event)
      else -> return
    }
  }

  private fun logUserInteraction(action: ChatBotEvent.ActionInvoked) {
    // Interaction events are sent only when analytics is opted in, while feedback is always sent.
    if (!isAnalyticsOptedIn()) {
      return
    }
    val req = AidaProtoUtils.registerChatEventRequest(action)
    try {
      // Bounded by chatStreamDeadline, 100 seconds by default. Any failure, including deadline
      // expiry, is logged at info and swallowed, so reporting never throws to the caller.
      AidaEndpoint.getInstance()
        .eventServiceStub
        .withDeadlineAfter(chatStreamDeadline.inWholeMilliseconds, TimeUnit.MILLISECONDS)
        .registerClientEvent(req)
    } catch (e: Exception) {
      logger.info("could not log follow-up action", e)
    }
  }

  private fun sendFeedback(feedback: ChatBotEvent.UserFeedback) {
    val req = AidaProtoUtils.registerChatEventRequest(feedback)
    try {
      AidaEndpoint.getInstance()
        .eventServiceStub
        .withDeadlineAfter(chatStreamDeadline.inWholeMilliseconds, TimeUnit.MILLISECONDS)
        .registerClientEvent(req)
    } catch (e: Exception) {
      logger.info("could not log sentiment", e)
    }
  }

  override fun dispose() {
    // there's nothing to dispose
  }

  companion object {
    /**
     * The unique identifier for the AidaModelProvider.
     */
    const val ID = "com.android.studio.ml.AidaModel"
  }

  override val errorHandler: AidaErrorHandler = AidaErrorHandler()
}

/**
 * Default deadline for stream data from Aida.
 */
val CHAT_STREAM_DEADLINE = 100.seconds

/**
 * Default deadline for generate data from Aida.
 */
val GENERATE_DEADLINE = 60.seconds

/**
 * Default deadline for report event data to Aida.
 */
val REPORT_EVENT_DEADLINE = 10.seconds

/** Returns the rate limits from the flag values. */
fun getRateLimits(): RateLimits {
  // Flags are read on every call. Argument order must match RateLimits: completions,
  // conversations, generations.
  return RateLimits(
    StudioBotFlags.instance.completionsPerHour(),
    StudioBotFlags.instance.conversationsPerHour(),
    StudioBotFlags.instance.generationsPerHour()
  )
}
