package com.google.tools.intellij.aiplugin.analytics

import cloudcode.CloudCodeServer
import com.android.studio.ml.ChatBotEvent
import com.android.studio.ml.SmlMetadata
import com.google.tools.intellij.aiplugin.AiPluginApi
import com.google.tools.intellij.aiplugin.AiPluginCloudCodePrivateApi
import com.google.tools.intellij.aiplugin.CaicProjectService
import com.google.tools.intellij.aiplugin.tier.UserTierService
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.ComponentManagerEx
import com.intellij.openapi.components.service
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/**
 * The AI plug-in's usage statistics: a chat answer reported to its metrics reporter reaches the Cloud Code metrics (the
 * server stand-in) while the user shares usage data, and nothing is sent once the setting is off.
 */
class UsageTrackingJobTest {
  @Test
  fun `a chat answer is sent as a metric while usage tracking is on, and not once it is off`() {
    val server = CloudCodeServer(port = 0, chunkDelayMillis = 0).also { System.setProperty("aiplugin.cloudcode.endpoint", it.rootUrl) }
    val app = ApplicationManager.getApplication() as ComponentManagerEx
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    app.replaceRegularServiceInstance(AiPluginApi::class.java, AiPluginCloudCodePrivateApi())
    app.replaceRegularServiceInstance(UserTierService::class.java, UserTierService(scope))
    app.replaceRegularServiceInstance(CaicProjectService::class.java, CaicProjectService(scope))
    val usage = UsageTrackerService.getInstance()
    try {
      val project = runBlocking { withTimeout(20_000) { service<CaicProjectService>().caicProjectId.first { it.isNotEmpty() } } }
      val answer = ChatBotEvent.BotResponse(
        SmlMetadata(backendSpecificData = ChatMetadata(project, "trace-1", null, true, 2, false, 0, 0, null, null)),
        1200, 300.milliseconds, ChatBotEvent.BotResponse.ChatMode.CHAT,
      )
      usage.setEnabled(true)
      AiPluginMetricsReporter.logChatBotEvent(answer)
      val end = System.currentTimeMillis() + 10_000
      while (server.metricsReceived[project] != 1) {
        check(System.currentTimeMillis() < end) { "no metric received: ${server.metricsReceived}" }
        Thread.sleep(50)
      }
      usage.setEnabled(false)
      AiPluginMetricsReporter.logChatBotEvent(answer)
      Thread.sleep(1000)
      assertEquals(mapOf(project to 1), server.metricsReceived.toMap())
    } finally {
      usage.setEnabled(true)
      scope.cancel()
      server.close()
    }
  }
}
