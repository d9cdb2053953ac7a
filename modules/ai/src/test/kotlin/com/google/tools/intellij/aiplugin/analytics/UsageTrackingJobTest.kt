/*
 * Checks that a chat answer becomes a Cloud Code metrics request only while usage tracking is on.
 * A local CloudCodeServer receives the calls, and a delegating AiPluginApi records each metrics
 * request that the real client sends without an exception. UserTierService and CaicProjectService
 * are rebuilt on a scope the test owns, so the project id can be awaited and their coroutines
 * cancelled at the end. The same answer is logged twice, with tracking on and then off, and the
 * recorded list is polled because sending happens off the test thread.
 */
package com.google.tools.intellij.aiplugin.analytics

import cloudcode.CloudCodeServer
import com.android.studio.ml.ChatBotEvent
import com.android.studio.ml.SmlMetadata
import com.google.api.services.cloudcode_pa.v1internal.model.RecordCodeAssistMetricsRequest
import com.google.tools.intellij.aiplugin.AiPluginApi
import com.google.tools.intellij.aiplugin.AiPluginCloudCodePrivateApi
import com.google.tools.intellij.aiplugin.CaicProjectService
import com.google.tools.intellij.aiplugin.tier.UserTierService
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.ComponentManagerEx
import com.intellij.openapi.components.service
import java.util.concurrent.CopyOnWriteArrayList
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
 * The AI plug-in's usage statistics: a chat answer reported to its metrics reporter is posted to the Cloud Code metrics
 * (the client to the server stand-in) while the user shares usage data, and nothing is sent once the setting is off.
 */
class UsageTrackingJobTest {
  @Test
  fun `a chat answer is sent as a metric while usage tracking is on, and not once it is off`() {
    // Port 0 lets the system pick a free port. The endpoint property is set before any client is
    // created in this test.
    val server = CloudCodeServer(port = 0, chunkDelayMillis = 0).also { System.setProperty("aiplugin.cloudcode.endpoint", it.rootUrl) }
    val app = ApplicationManager.getApplication() as ComponentManagerEx
    // Kept so the finally block can put the application's own API service back.
    val previous = AiPluginApi.getInstance()
    val client = AiPluginCloudCodePrivateApi()
    // The list is copy-on-write because coroutine threads append to it while the test thread polls
    // it.
    val sent = CopyOnWriteArrayList<RecordCodeAssistMetricsRequest>()
    // Delegating by `client` forwards every other method unchanged. The request is added only
    // after the real call returns, so a failed send leaves the list empty and the wait below
    // fails.
    app.replaceRegularServiceInstance(AiPluginApi::class.java, object : AiPluginApi by client {
      override suspend fun recordCodeAssistMetrics(request: RecordCodeAssistMetricsRequest) =
        client.recordCodeAssistMetrics(request).also { sent += request }
    })
    // With a SupervisorJob, one failing child does not cancel the other service's work. Cancelling
    // the scope in finally stops both services.
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    app.replaceRegularServiceInstance(UserTierService::class.java, UserTierService(scope))
    app.replaceRegularServiceInstance(CaicProjectService::class.java, CaicProjectService(scope))
    val usage = UsageTrackerService.getInstance()
    try {
      // Waits up to 20 s for a non-empty project id. The metadata and the asserted request project
      // both use it.
      val project = runBlocking { withTimeout(20_000) { service<CaicProjectService>().caicProjectId.first { it.isNotEmpty() } } }
      // The expected totalLatency "1.200s" checked below is this 1200 written in seconds with
      // three decimals.
      val answer = ChatBotEvent.BotResponse(
        SmlMetadata(backendSpecificData = ChatMetadata(project, "trace-1", null, true, 2, false, 0, 0, null, null)),
        1200, 300.milliseconds, ChatBotEvent.BotResponse.ChatMode.CHAT,
      )
      usage.setEnabled(true)
      AiPluginMetricsReporter.logChatBotEvent(answer)
      // Polls every 50 ms for up to 10 s. `check` throws IllegalStateException("no metric sent")
      // when time runs out.
      val end = System.currentTimeMillis() + 10_000
      while (sent.isEmpty()) {
        check(System.currentTimeMillis() < end) { "no metric sent" }
        Thread.sleep(50)
      }
      // `single()` also asserts that there is exactly one request and exactly one metric in it.
      val offered = sent.single().also { assertEquals(project, it.project) }.metrics.single().conversationOffered
      assertEquals("trace-1", offered.traceId)
      assertEquals("1.200s", offered.streamingLatency.totalLatency)
      usage.setEnabled(false)
      AiPluginMetricsReporter.logChatBotEvent(answer)
      // A fixed one-second pause gives a wrongly sent metric time to arrive before the count is
      // checked.
      Thread.sleep(1000)
      assertEquals(1, sent.size)
    } finally {
      // Tracking is switched back on whether or not the assertions passed.
      usage.setEnabled(true)
      scope.cancel()
      app.replaceRegularServiceInstance(AiPluginApi::class.java, previous)
      server.close()
    }
  }
}
