/*
 * Runs the registered AiPluginApi against a CloudCodeServer on a free port, reached through the
 * endpoint property set as the server is created. The test follows the onboarding order: before
 * onboarding no tier is current and chat is refused, the paid tier is refused, and onboarding to
 * the free tier returns a project, after which the load call reports that tier and the streamed
 * chat answers. Errors arrive as GoogleJsonResponseException, whose status the checks read.
 */
package com.google.tools.intellij.aiplugin

import cloudcode.CloudCodeServer
import com.android.tools.idea.studiobot.Status
import com.google.api.client.googleapis.json.GoogleJsonResponseException
import com.google.api.services.cloudcode_pa.v1internal.model.GenerateChatRequest
import com.google.api.services.cloudcode_pa.v1internal.model.ListModelConfigsRequest
import com.google.api.services.cloudcode_pa.v1internal.model.LoadCodeAssistRequest
import com.google.api.services.cloudcode_pa.v1internal.model.OnboardUserRequest
import com.google.tools.intellij.aiplugin.analytics.TrackingEvent
import com.google.tools.intellij.aiplugin.util.status
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach

/** The Cloud Code client (the registered AiPluginApi) against the server stand-in, reached through the endpoint setting. */
class AiPluginCloudCodePrivateApiTest {
  /**
   * Each test instance starts a server with one model, m1, and sets the endpoint before
   * AiPluginApi is fetched in the test.
   */
  private val server = CloudCodeServer(port = 0, models = mapOf("m1" to "Model one"), chunkDelayMillis = 0)
    .also { System.setProperty("aiplugin.cloudcode.endpoint", it.rootUrl) }

  @AfterEach
  fun stop() = server.close()

  @Test
  fun `the free tier is the only one offered, onboarding to it gives a project, and the chat then answers streamed`() = runBlocking {
    val api = AiPluginApi.getInstance()
    val before = api.loadCodeAssist(LoadCodeAssistRequest())
    assertNull(before.currentTier)
    assertEquals(listOf("free-tier"), before.allowedTiers.map { it.id })
    // Ineligible tiers give their id under tierId rather than id.
    assertEquals(listOf("standard-tier", "enterprise-tier"), before.ineligibleTiers.map { it.tierId })

    // The same request is used first before onboarding and then, with the project set, for the
    // streamed chat.
    val chat = GenerateChatRequest().setInput("What does this do?")
    val refused = assertFailsWith<GoogleJsonResponseException> { api.generateChat(chat) }
    assertEquals(Status.FAILED_PRECONDITION, refused.status())
    val paid = assertFailsWith<GoogleJsonResponseException> { api.onboardUser(OnboardUserRequest().setTierId("standard-tier")) }
    assertEquals(Status.PERMISSION_DENIED, paid.status())

    // The project id returned by onboarding is what the streamed chat below is sent with.
    val project = api.onboardUser(OnboardUserRequest().setTierId("free-tier")).cloudaicompanionProject.id
    assertTrue(project.startsWith("free-tier-"))
    assertEquals("free-tier", api.loadCodeAssist(LoadCodeAssistRequest()).currentTier.id)

    // Each streamed piece pairs an answer fragment with the value the trace id is read from; more
    // than one piece shows the answer arrived in parts.
    val pieces = api.generateStreamChat(chat.setProject(project)).toList()
    assertTrue(pieces.size > 1)
    assertTrue(TrackingEvent.getTraceId(pieces.first().second).startsWith("stand-in-trace-"))
    // The first line counts the question: "What does this do?" has 4 words and 18 characters,
    // spaces and the question mark included.
    assertEquals("Cloud Code stand-in (free-tier) read your question: 4 words, 18 characters.",
                 pieces.joinToString("") { it.first.markdown }.lines().first())
    // Lists exactly the one model id given when the server was built.
    assertEquals(listOf("m1"), api.listModelConfigs(ListModelConfigsRequest()).modelConfigs.map { it.id })
  }
}
