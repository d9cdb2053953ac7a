/*
 * Opens the synced test checkout and finds the soong_build tool among the agent tools offered for
 * the project. It makes the tool's handler for module Hello and runs it. The test checks the JSON
 * status returned, the jar the build wrote, and the progress payload on the handler's step, along
 * with the renderer chosen for that payload.
 */
package com.android.tools.asfp.external.gemini.agent

import com.android.studio.ml.bot.agents.tools.build.Status
import com.android.tools.asfp.TestCheckout
import com.android.tools.asfp.external.gemini.agent.tools.SoongBuildArgs
import com.android.tools.asfp.external.gemini.agent.tools.SoongBuildPayload
import com.android.tools.asfp.external.gemini.agent.tools.SoongBuildTool
import com.android.tools.asfp.external.gemini.agent.tools.SoongTaskPayloadRenderer
import com.google.aiplugin.agents.ToolsProvider
import com.google.aiplugin.agents.tools.ToolContext
import com.google.gson.JsonParser
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.tools.step
import com.google.studiobot.ui.api.ToolPayloadRenderer
import com.intellij.openapi.project.ProjectManager
import kotlin.io.path.exists
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test

/** The agent is offered 019's `soong_build` (once), whose call builds a module and shows its progress as a payload. */
class AsfpExternalToolsProviderTest {
  @Test
  fun `soong_build builds a module, answers its result and shows the build's console and status`() {
    val top = TestCheckout.create()
    // openSynced returns the project only after its sync, when a Soong build is accepted.
    val project = TestCheckout.openSynced(top)
    try {
      // single { } fails if the tool is offered more than once or not at all.
      val tool = assertIs<SoongBuildTool>(ToolsProvider.getTools(project).single { it.name == SoongBuildTool.NAME })
      val handler = tool.createHandler(ToolContext(project), SoongBuildArgs(listOf("Hello"))) as ToolHandler
      // The handler's status string is itself JSON, which is parsed to read its status field.
      val result = JsonParser.parseString(runBlocking { handler.handle() }.status).asJsonObject
      assertEquals("Task completed successfully", result["status"].asString)
      // The jar on disk shows the build really ran, not just that it was reported as done.
      assertTrue(top.resolve("out/soong/.intermediates/packages/apps/Hello/Hello/android_common/javac/Hello.jar").exists())

      // The payload hangs on the handler's step and carries the build's final status and console
      // text.
      val payload = assertIs<SoongBuildPayload>(handler.step.payload)
      assertEquals(Status.FinishedSuccessfully, payload.status)
      assertTrue(payload.consoleState.endsWith("Soong Build successful!"), payload.consoleState)
      // The renderer registry picks the Soong task renderer for this payload type.
      assertIs<SoongTaskPayloadRenderer>(ToolPayloadRenderer.rendererFor(payload))
    } finally {
      ProjectManager.getInstance().closeProject(project)
    }
  }
}
