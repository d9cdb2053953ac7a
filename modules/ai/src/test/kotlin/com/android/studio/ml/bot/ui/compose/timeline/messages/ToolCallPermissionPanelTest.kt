/*
 * Runs the agent on list_files for a folder outside a fresh project, with the full tool set for
 * that project and the registered flags class. For each attempt, listAndClick collects the agent's
 * flow in a child coroutine and takes the first function call that has a handler. It waits until
 * that handler asks for missing permissions, builds a ToolCall chunk from the call and draws it
 * through ChunkRenderer. It then clicks one option in the permission panel and returns the tool's
 * single response. The test refuses once, then allows once, and checks the response each time.
 */
package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.unit.Density
import com.android.studio.ml.ChatModelProvider
import com.android.studio.ml.SmlMetadata
import com.android.studio.ml.backends.local.LocalChatModelProvider
import com.android.studio.ml.bot.AndroidStudioGeminiFlags
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.ui.compose.LayoutTags
import com.android.studio.ml.bot.ui.compose.components.ProjectProvider
import com.android.studio.ml.templates.modelproviders.data.ModelDataStateManager
import com.android.studio.ml.templates.modelproviders.data.ProviderData
import com.android.studio.ml.templates.modelproviders.data.ProviderDetails
import com.android.studio.ml.templates.modelproviders.data.ProviderType
import com.android.tools.adtui.compose.StudioTheme
import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.prompts.buildPrompt
import com.google.aiplugin.agents.InvocationContext
import com.google.aiplugin.agents.LlmAgent
import com.google.aiplugin.agents.NoArgs
import com.google.aiplugin.agents.RunConfig
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolHandlerWithApproval
import com.google.aiplugin.agents.ToolsProvider
import com.google.aiplugin.agents.permissions.PermissionSettings
import com.google.aiplugin.agents.tools.UserApprovalProvider.ApprovalStatus
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.ComponentManagerEx
import com.intellij.openapi.project.ProjectManager
import java.nio.file.Files
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlin.test.assertEquals
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import modelserver.ModelServer
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test

/**
 * A tool call that asks for permission, as the timeline's ChunkRenderer draws it (off screen): with the permission model,
 * list_files on a folder outside the project waits until the user answers in the call's permission panel.
 */
class ToolCallPermissionPanelTest {
  /**
   * Port 0 lets the server take any free port; the provider saved below is pointed at it through
   * server.port.
   */
  private val server = ModelServer(port = 0, chunkDelayMillis = 0)

  @AfterEach
  fun stop() = server.close()

  /**
   * Depth-first search in pre-order for the first node whose TestTag equals tag, or null if none
   * has it.
   */
  private fun SemanticsNode.withTag(tag: String): SemanticsNode? =
    if (config.getOrNull(SemanticsProperties.TestTag) == tag) this else children.firstNotNullOfOrNull { it.withTag(tag) }

  @Test
  fun `list_files outside the project waits on the panel, Don't allow refuses it and Only this time lists the folder`() {
    System.setProperty("idea.config.path", Files.createTempDirectory("config").toString())
    System.setProperty("idea.system.path", Files.createTempDirectory("system").toString())
    val project = ProjectManager.getInstance().loadAndOpenProject(Files.createTempDirectory("project").toString())!!
    // A second temporary directory, separate from the project's, with a child "dir" holding one
    // file, a.txt.
    val outside = Files.createTempDirectory("outside").toRealPath().resolve("dir").createDirectories()
    outside.resolve("a.txt").writeText("a\n")
    // Clears saved permission decisions, so the panel is asked for on the first call.
    PermissionSettings.getPermissionSettings().idToState.clear()
    (ApplicationManager.getApplication() as ComponentManagerEx).replaceRegularServiceInstance(StudioBotFlags::class.java, AndroidStudioGeminiFlags())
    ModelDataStateManager.saveState(
      listOf(ProviderDetails("Local stand-in", ProviderType.LOCAL, providerData = ProviderData.LocalProviderData(server.port.toString())))
    )
    val model = ChatModelProvider.model(LocalChatModelProvider.NAME, "Local stand-in/${ModelServer.MODEL_ID}")!!

    // Runs the call, draws its chunk once it asks, clicks the option [label]; returns what the tool gave back.
    fun listAndClick(label: String): String = runBlocking {
      withTimeout(60_000) {
        val prompt = buildPrompt(project) { userMessage { text("""list_files {"absolutePath": "$outside"}""", emptyList()) } }
        // Filled by the first function call that has a tool handler; later calls leave it
        // unchanged, because complete succeeds only once.
        val call = CompletableDeferred<Content.FunctionCall>()
        val run = async {
          // Collects in a child coroutine on runBlocking's single thread, so it advances while the
          // body below is suspended.
          LlmAgent(tools = ToolsProvider.getTools(project)).run(InvocationContext.create(project, "s"), model, prompt, RunConfig())
            .onEach { content -> (content as? Content.FunctionCall)?.takeIf { it.toolHandler != null }?.let { call.complete(it) } }
            .toList()
        }
        val functionCall = call.await()
        val handler = functionCall.toolHandler as ToolHandlerWithApproval
        // Waits until the approval status is AskForPermission with a non-null set of missing
        // permissions, the point at which the panel has options to click.
        handler.state.first { (it.approvalStatus as? ApprovalStatus.AskForPermission)?.missingPermissions != null }
        @Suppress("UNCHECKED_CAST")
        val chunk = ComposeChunk.ToolCall(
          "call-1", functionCall.tool as Tool<Any>, handler, functionCall.args, NoArgs, null, null, null, messageId = 1L, metadata = SmlMetadata(),
        )
        val chunkTag = LayoutTags.Timeline.Content.History.Message.withIndex(0).chunkWithIndex(0)
        val scene = ImageComposeScene(700, 700, Density(1f)) {
          StudioTheme { ChunkRenderer(ComposeMessage.BotResponse(1L, "c"), chunk, chunkTag, ProjectProvider.wrap(project), {}, {}) }
        }
        try {
          scene.render()
          val tag = "permission.option.$label"
          val node = scene.semanticsOwners.firstNotNullOfOrNull { it.unmergedRootSemanticsNode.withTag(tag) } ?: error("nothing tagged $tag")
          val center = node.boundsInRoot.center
          scene.sendPointerEvent(PointerEventType.Move, center)
          scene.sendPointerEvent(PointerEventType.Press, center)
          scene.sendPointerEvent(PointerEventType.Release, center)
          scene.render()
        }
        finally {
          scene.close()
        }
        // The agent finishes after the panel's answer, and single() fails unless exactly one
        // function response was emitted.
        run.await().filterIsInstance<Content.FunctionCallResponse>().single().response
      }
    }

    // Refused first: the error text names a file read, and no listing is returned.
    assertEquals("Error: User rejected the proposed file read.", listAndClick("Don't allow"))
    // Allowed for one call, the tool lists the folder as JSON with one entry for a.txt.
    assertEquals("""[{"name":"a.txt"}]""", listAndClick("Only this time"))
    ProjectManager.getInstance().closeProject(project)
  }
}
