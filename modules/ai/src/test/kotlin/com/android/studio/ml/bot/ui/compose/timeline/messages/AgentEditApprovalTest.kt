/*
 * Runs the agent against a local ModelServer on a replace_text request for a file in a fresh
 * project, then draws SingleFileEditToolCall off screen and clicks one decision. The setup opens
 * the project, clears saved permission states and installs a flags object that reads the
 * permissionModel field on every call, so a test can flip the field after setup has run.
 * replaceAndClick collects the agent's flow in a child coroutine and takes the edit handler from
 * it. It waits for a computed diff that has no decision yet, clicks the tagged control and returns
 * the tool's single response. Each test rejects before it accepts, so the second request still
 * finds "= 42" in the file.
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
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.ui.compose.LayoutTags
import com.android.studio.ml.templates.modelproviders.data.ModelDataStateManager
import com.android.studio.ml.templates.modelproviders.data.ProviderData
import com.android.studio.ml.templates.modelproviders.data.ProviderDetails
import com.android.studio.ml.templates.modelproviders.data.ProviderType
import com.android.tools.adtui.compose.StudioTheme
import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.prompts.buildPrompt
import com.google.aiplugin.agents.InvocationContext
import com.google.aiplugin.agents.LlmAgent
import com.google.aiplugin.agents.RunConfig
import com.google.aiplugin.agents.permissions.PermissionSettings
import com.google.aiplugin.agents.tools.UserApprovalProvider.ApprovalStatus
import com.google.aiplugin.agents.tools.write.ReplaceTextTool
import com.google.aiplugin.agents.tools.write.SingleFileEditHandler
import com.google.aiplugin.agents.tools.write.SingleFileEditHandlerState
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.ComponentManagerEx
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.readText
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
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

/**
 * The agent's edit of a file as the chat shows it (009 SingleFileEditToolCall, drawn off screen): the edit waits with
 * its diff until the user's click on the Accept/Reject buttons, or on the permission panel's options when the
 * permission model is on, sets the decision.
 */
class AgentEditApprovalTest {
  /**
   * Port 0 lets the server take any free port, which setup then reads through server.port; a zero
   * chunk delay streams the model's answer with no pauses.
   */
  private val server = ModelServer(port = 0, chunkDelayMillis = 0)
  private lateinit var projectDir: Path
  private lateinit var project: Project
  /**
   * Read by the flags object each time isPermissionModelEnabled is called, not copied at setup, so
   * setting it true at the top of a test body still reaches the UI.
   */
  private var permissionModel = false

  @BeforeEach
  fun open() {
    // Both IDE paths point at new temporary directories, set before the project is opened.
    System.setProperty("idea.config.path", Files.createTempDirectory("config").toString())
    System.setProperty("idea.system.path", Files.createTempDirectory("system").toString())
    // toRealPath resolves symbolic links, so the absolute path put into the replace_text message
    // has no link in it.
    projectDir = Files.createTempDirectory("project").toRealPath()
    // The file starts as "fun hello() = 42\n"; both tests compare against this text after a
    // reject.
    projectDir.resolve("src").createDirectories().resolve("Hello.kt").writeText("fun hello() = 42\n")
    project = ProjectManager.getInstance().loadAndOpenProject(projectDir.toString())!!
    // Clears stored permission decisions, so nothing saved earlier answers the request before the
    // panel is drawn.
    PermissionSettings.getPermissionSettings().idToState.clear()
    // Only isPermissionModelEnabled is overridden; every other flag keeps the interface's default.
    val flags = object : StudioBotFlags {
      override fun isPermissionModelEnabled() = permissionModel
    }
    (ApplicationManager.getApplication() as ComponentManagerEx).replaceRegularServiceInstance(StudioBotFlags::class.java, flags)
    ModelDataStateManager.saveState(
      listOf(ProviderDetails("Local stand-in", ProviderType.LOCAL, providerData = ProviderData.LocalProviderData(server.port.toString())))
    )
  }

  /**
   * JUnit makes a new instance for each test, so each test gets its own server, which is closed
   * here.
   */
  @AfterEach
  fun stop() = server.close()

  /**
   * Depth-first search in pre-order: returns this node if its TestTag equals tag, else the first
   * match among the children, or null when no node in the subtree carries the tag.
   */
  private fun SemanticsNode.withTag(tag: String): SemanticsNode? =
    if (config.getOrNull(SemanticsProperties.TestTag) == tag) this else children.firstNotNullOfOrNull { it.withTag(tag) }

  /**
   * Looks in every semantics owner, fails with "nothing tagged …" if the tag is absent, and clicks
   * the node's centre with a move, press and release.
   */
  private fun ImageComposeScene.click(tag: String) {
    val node = semanticsOwners.firstNotNullOfOrNull { it.unmergedRootSemanticsNode.withTag(tag) } ?: error("nothing tagged $tag")
    val center = node.boundsInRoot.center
    sendPointerEvent(PointerEventType.Move, center)
    sendPointerEvent(PointerEventType.Press, center)
    sendPointerEvent(PointerEventType.Release, center)
    // Renders once more so that the state changed by the click is composed before the caller goes
    // on.
    render()
  }

  /** Runs the agent on a replace_text request, draws the edit once it waits for the user, and clicks on [tag]. */
  private fun replaceAndClick(tag: String): String = runBlocking {
    // The 60-second limit covers the whole exchange, so a click that never settles the edit fails
    // the test instead of blocking it.
    withTimeout(60_000) {
      val file = projectDir.resolve("src/Hello.kt")
      // Asks for "= 42" to become "= 43", so an accepted edit leaves "fun hello() = 43\n".
      val message = """Edit: replace_text {"absolutePath": "$file", "oldText": "= 42", "newText": "= 43"}"""
      val model = ChatModelProvider.model(LocalChatModelProvider.NAME, "Local stand-in/${ModelServer.MODEL_ID}")!!
      val prompt = buildPrompt(project) { userMessage { text(message, emptyList()) } }
      // Completed from inside the flow collection; if another such call arrives later, complete
      // has no effect and returns false.
      val edit = CompletableDeferred<SingleFileEditHandler>()
      // runBlocking has a single thread, so this collection runs only while the body below is
      // suspended in an await or first.
      val run = async {
        LlmAgent(tools = setOf(ReplaceTextTool()))
          .run(InvocationContext.create(project, "session-1"), model, prompt, RunConfig())
          .onEach { content -> ((content as? Content.FunctionCall)?.toolHandler as? SingleFileEditHandler)?.let { edit.complete(it) } }
          .toList()
      }
      val handler = edit.await()
      // Waits for the diff and for the absence of a decision, because the Accept/Reject controls
      // are only meant to be clicked while the edit is still waiting.
      handler.state.first { it is SingleFileEditHandlerState.DiffComputed && it.approvalStatus !is ApprovalStatus.Decision }
      // Message 0, chunk 0: the test builds the button tags from this same chunk tag, so the tags
      // it clicks are the ones drawn.
      val chunkTag = LayoutTags.Timeline.Content.History.Message.withIndex(0).chunkWithIndex(0)
      val scene = ImageComposeScene(700, 700, Density(1f)) {
        StudioTheme { SingleFileEditToolCall(handler, "call-1", SmlMetadata(), chunkTag, StudioBotFlags.getInstance()) }
      }
      // The scene is closed even when the tag is missing or the click throws.
      try {
        scene.render()
        scene.click(tag)
      } finally {
        scene.close()
      }
      // The agent's flow ends only after the decision, and single() fails unless exactly one
      // function response was emitted.
      run.await().filterIsInstance<Content.FunctionCallResponse>().single().response
    }
  }

  @Test
  fun `Accept on the edit's diff writes the file, Reject leaves it`() {
    val file = projectDir.resolve("src/Hello.kt")
    // Built from the same message 0, chunk 0 tag that replaceAndClick passes to the scene, so
    // these button tags match the ones drawn.
    val verbs = LayoutTags.Timeline.Content.History.Message.ChunkWithIndex.ToolCall(
      LayoutTags.Timeline.Content.History.Message.withIndex(0).chunkWithIndex(0)
    ).acceptVerbs

    // Reject runs first: the file stays at "= 42", so the following Accept can still find its
    // oldText.
    assertEquals("Error: User rejected the proposed change.", replaceAndClick(verbs.rejectButton))
    assertEquals("fun hello() = 42\n", file.readText())

    assertEquals("file was written", replaceAndClick(verbs.acceptButton))
    assertEquals("fun hello() = 43\n", file.readText())
  }

  @Test
  fun `with the permission model the panel's Don't allow leaves the file and Only this time writes it`() {
    // Set after setup has already installed the flags object, which reads this field when asked.
    permissionModel = true
    val file = projectDir.resolve("src/Hello.kt")

    // Panel option tags take the form "permission.option.<label>", with the label exactly as it is
    // shown.
    assertEquals("Error: User rejected the proposed change.", replaceAndClick("permission.option.Don't allow"))
    assertEquals("fun hello() = 42\n", file.readText())

    assertEquals("file was written", replaceAndClick("permission.option.Only this time"))
    assertEquals("fun hello() = 43\n", file.readText())
  }
}
