package com.google.tools.intellij.aiplugin.onboarding

import com.google.api.client.googleapis.json.GoogleJsonResponseException
import com.google.api.services.cloudcode_pa.v1internal.model.LoadCodeAssistRequest
import com.google.api.services.cloudcode_pa.v1internal.model.OnboardUserResponse
import com.google.tools.intellij.aiplugin.AiPluginApi
import com.google.tools.intellij.aiplugin.SmlIjBundle
import com.google.tools.intellij.aiplugin.logs.GeminiBackendLogger
import com.google.tools.intellij.aiplugin.notification.AiPluginNotificationService
import com.google.tools.intellij.aiplugin.state.AiPluginSettingsProvider
import com.google.tools.intellij.aiplugin.tier.UserTierService
import com.google.tools.intellij.aiplugin.util.getReason
import com.intellij.notification.NotificationType
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import kotlin.time.Duration.Companion.days

/**
 * Checks that the user's account is ready for the backend: the health check after onboarding, and the backend's
 * refusals for want of a licence, which are shown to the user (at most once a day).
 */
@Service
class HealthChecker {
  /** Whether [e] is the backend refusing the request because the user's account has no licence for it (HTTP 403). */
  fun isLicenseEnforcementError(e: Exception): Boolean =
    (e as? GoogleJsonResponseException)?.let { it.statusCode == 403 && it.getReason()?.contains("LICENSE") == true } == true

  fun handleLicenseEnforcementError(e: Exception) {
    val settings = AiPluginSettingsProvider.getInstance().state
    val now = System.currentTimeMillis()
    if (settings.lastLicenseNotification?.let { now - it < 1.days.inWholeMilliseconds } == true) return
    settings.lastLicenseNotification = now
    val message = (e as? GoogleJsonResponseException)?.details?.message ?: e.message ?: ""
    AiPluginNotificationService.getInstance()
      .notifyLicenseInfo(SmlIjBundle.message("aiplugin.license.notification.title"), message, NotificationType.WARNING, null)
  }

  /** Asks the backend for the tier of [projectId] in health check mode; throws while the account has no tier yet. */
  suspend fun clientSideHealthCheck(projectId: String) {
    val response =
      service<AiPluginApi>().loadCodeAssist(
        LoadCodeAssistRequest().also {
          it.cloudaicompanionProject = projectId
          it.mode = UserTierService.Companion.LoadCodeAssistMode.HEALTH_CHECK.name
        }
      )
    checkNotNull(response.currentTier) { "The account of project $projectId has no tier yet." }
  }

  /** Logs whether the backend onboarded [tierId] with a project, as its own health check. */
  fun handleServerSideHealthCheckResponse(tierId: String?, response: OnboardUserResponse) {
    if (response.cloudaicompanionProject?.id.isNullOrBlank()) {
      GeminiBackendLogger.INSTANCE.warn("Onboarding to $tierId gave no project.")
    } else {
      GeminiBackendLogger.INSTANCE.info("Onboarded to $tierId with project ${response.cloudaicompanionProject.id}.")
    }
  }
}
