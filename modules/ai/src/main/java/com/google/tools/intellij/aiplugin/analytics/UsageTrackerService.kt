package com.google.tools.intellij.aiplugin.analytics

import com.google.tools.intellij.aiplugin.logs.GeminiBackendLogger
import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import java.time.Duration

/**
 * The AI plug-in's usage statistics: each `track*` call records one event (a name and its metadata) in the backend log,
 * while the user shares usage data ([isEnabled]) and no administrator blocks it ([isAdminTelemetryBlocked]).
 */
@Service
class UsageTrackerService {
  /** No administrator policy reaches this build, so none blocks usage statistics. */
  val isAdminTelemetryBlocked: Boolean = false

  fun isEnabled(): Boolean = PropertiesComponent.getInstance().getBoolean(ENABLED, true)

  fun setEnabled(enabled: Boolean) = PropertiesComponent.getInstance().setValue(ENABLED, enabled, true)

  fun trackOnboardingStart() = track("cloudcode.aipp.onboarding.start")

  fun trackOnboardingLoadCodeAssistant(tierId: String?, elapsed: Duration) =
    track("cloudcode.aipp.onboarding.loadCodeAssist", "tier_id" to tierId, "duration_ms" to elapsed.toMillis())

  fun trackOnboardingLoadCodeAssistantFailure(elapsed: Duration, e: Exception) =
    track("cloudcode.aipp.onboarding.loadCodeAssist", "duration_ms" to elapsed.toMillis(), "failure_reason" to e.javaClass.simpleName)

  fun trackOnboardingCall(tierId: String?, elapsed: Duration) =
    track("cloudcode.aipp.onboarding.onboardUser", "tier_id" to tierId, "duration_ms" to elapsed.toMillis())

  fun trackOnboardingCallPoll(tierId: String?, elapsed: Duration) =
    track("cloudcode.aipp.onboarding.onboardUser.poll", "tier_id" to tierId, "duration_ms" to elapsed.toMillis())

  fun trackOnboardingCallCompleted(tierId: String?, elapsed: Duration) =
    track("cloudcode.aipp.onboarding.onboardUser.completed", "tier_id" to tierId, "duration_ms" to elapsed.toMillis())

  fun trackOnboardingCallCompletedFailure(tierId: String?, elapsed: Duration, e: Exception) =
    track(
      "cloudcode.aipp.onboarding.onboardUser.completed",
      "tier_id" to tierId,
      "duration_ms" to elapsed.toMillis(),
      "failure_reason" to e.javaClass.simpleName,
    )

  fun trackTierChangeUpgraded() = track("cloudcode.aipp.tier.upgraded")

  fun trackTierChangeDowngraded() = track("cloudcode.aipp.tier.downgraded")

  fun trackUpsellNotificationShown() = track("cloudcode.aipp.tier.upsell.shown")

  fun trackConversationOfferedPartialStartFailure(e: Exception) =
    track("cloudcode.aipp.conversation.offered.partial.start", "failure_reason" to e.javaClass.simpleName)

  fun trackDiffViewButtonClick(linesChanges: Int, byteSize: Int) =
    track("cloudcode.aipp.diff.view", "lines_changed" to linesChanges, "byte_size" to byteSize)

  private fun track(name: String, vararg metadata: Pair<String, Any?>) {
    if (!isEnabled() || isAdminTelemetryBlocked) return
    val values = metadata.filter { it.second != null }.joinToString(", ") { "${it.first}=${it.second}" }
    GeminiBackendLogger.INSTANCE.info("usage event $name {$values}")
  }

  companion object {
    private const val ENABLED = "aiplugin.usage.tracking.enabled"

    fun getInstance(): UsageTrackerService = service<UsageTrackerService>()
  }
}
