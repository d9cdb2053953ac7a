/*
 * The class sets up the AIDA endpoint and flag services once for its single instance; stop closes
 * both servers and clears the trajectory tab flag that the first test sets. The first test checks
 * that the open action's visibility follows that flag, opens a trajectory tab, then drives a
 * separate TrajectoryUiController with a read_file query and inspects the first four recorded
 * steps. The second test checks that a fresh controller's conversation list holds only its current
 * conversation.
 */
package com.android.studio.ml.bot.editor.trajectory

import aidaserver.AidaServer
import com.android.studio.ml.ActiveModelProvider
import com.android.studio.ml.aida.AidaEndpoint
import com.android.studio.ml.aida.AidaModelProvider
import com.android.studio.ml.bot.AndroidStudioGeminiFlags
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.configuration.ContextSharingMode
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.bot.ui.compose.components.timelineText
import com.google.studiobot.agentsdk.trajectory.StepStatus
import com.google.studiobot.agentsdk.trajectory.ToolCallStep
import com.google.studiobot.controller.TrajectoryUiController
import com.google.studiobot.ui.TrajectoryEvent
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.ComponentManagerEx
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.ProjectManager
import java.nio.file.Files
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import modelserver.ModelServer
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance

/**
 * The trajectory editor: the action opens a trajectory tab, whose conversation runs the agent SDK's harness with the
 * chat's model (the model stand-in behind the AIDA stand-in); the trajectory keeps the query, the model's tool call,
 * the tool's result and the model's answer, in order.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class TrajectoryEditorTest {
  /**
   * Port 0 on both servers lets each bind a free port; the AIDA server forwards to the model
   * server's base URL.
   */
  private val modelServer = ModelServer(port = 0, chunkDelayMillis = 0)
  private val aidaServer = AidaServer(port = 0, modelBaseUrl = modelServer.openAiBaseUrl)

  init {
    System.setProperty("idea.config.path", Files.createTempDirectory("config").toString())
    // Set before a fresh AidaEndpoint replaces the registered one, so the new instance is created
    // with the address already in place.
    System.setProperty(AidaEndpoint.ADDRESS_PROPERTY, "localhost:${aidaServer.port}")
    (ApplicationManager.getApplication() as ComponentManagerEx).replaceRegularServiceInstance(AidaEndpoint::class.java, AidaEndpoint())
    (ApplicationManager.getApplication() as ComponentManagerEx).replaceRegularServiceInstance(StudioBotFlags::class.java, AndroidStudioGeminiFlags())
  }

  @AfterAll
  fun stop() {
    aidaServer.close()
    modelServer.close()
    System.clearProperty("studio.flags.studiobot.trajectory.ui.in.editor.tabs")
  }

  @Test
  fun `a query in the trajectory tab runs the harness and its steps are kept in order`() {
    StudioBotAppSettings.getInstance().contextSharingMode = ContextSharingMode.AlwaysShare
    // toRealPath resolves any symbolic links in the temporary directory's path before the project
    // is opened and the file path is put into the query.
    val folder = Files.createTempDirectory("project").toRealPath()
    Files.writeString(folder.resolve("notes.txt"), "remember the milk\n")
    val project = ProjectManager.getInstance().loadAndOpenProject(folder.toString())!!
    // The data context answers only the PROJECT key and returns null for every other key.
    val event = AnActionEvent.createFromDataContext("MainMenu", null) { if (it == CommonDataKeys.PROJECT.name) project else null }
    val action = ActionManager.getInstance().getAction("TrajectoryOpenAction")!!
    action.update(event)
    // update reads the flag on each call, so the same event is updated again once the property is
    // set.
    assertFalse(event.presentation.isEnabledAndVisible, "hidden while its flag is off")
    System.setProperty("studio.flags.studiobot.trajectory.ui.in.editor.tabs", "true")
    action.update(event)
    assertTrue(event.presentation.isEnabledAndVisible)
    // The action opens an editor, so it runs on the event dispatch thread and the test waits for
    // it to finish.
    javax.swing.SwingUtilities.invokeAndWait { action.actionPerformed(event) }
    assertTrue(FileEditorManager.getInstance(project).allEditors.any { it is TrajectoryFileEditor })

    waitFor { ActiveModelProvider.getInstance().currentOrNull() is AidaModelProvider }
    // A controller separate from the one in the opened tab, built for the same project.
    val controller = TrajectoryUiController(project)
    // The tab names the chat's model as the chat's picker does.
    waitFor { controller.uiState.value.modelPicker?.selectedModelName == "Default" }
    // The query names the read_file tool followed by JSON arguments that carry the notes file's
    // absolute path.
    controller.handleEvent(TrajectoryEvent.SubmitQuery("read_file {\"absolutePath\": \"${folder.resolve("notes.txt")}\"}"))
    // Read right after submitting, so this is the conversation that the query started.
    val conversation = controller.uiState.value.currentConversation!!
    // The wait requires at least four steps and generation to have stopped, so the final answer is
    // complete.
    waitFor { conversation.trajectory.timelineSteps.size >= 4 && !controller.uiState.value.isGenerating }

    val steps = conversation.trajectory.timelineSteps
    assertEquals(listOf("USER_QUERY", "MODEL_RESPONSE", "TOOL_CALL", "MODEL_RESPONSE"), steps.take(4).map { it.type.name })
    // Index 2 is the tool call, given the order checked just above; the cast fails otherwise.
    val toolCall = steps[2] as ToolCallStep
    assertEquals(StepStatus.DONE, toolCall.status)
    assertTrue("remember the milk" in toolCall.timelineText(), toolCall.timelineText())
    // The answer is compared in upper case, so the text matches however the model cases it.
    assertTrue("REMEMBER THE MILK" in steps[3].timelineText().uppercase(), steps[3].timelineText())
    controller.dispose()
    ProjectManager.getInstance().closeProject(project)
  }

  @Test
  fun `a controller for a project without conversations lists the one it opens on`() {
    val project = ProjectManager.getInstance().loadAndOpenProject(Files.createTempDirectory("project").toString())!!
    val controller = TrajectoryUiController(project)
    val state = controller.uiState.value
    // With no saved conversations, the list holds exactly the conversation the controller starts
    // on.
    assertEquals(listOf(state.currentConversation), state.conversationList)
    controller.dispose()
    ProjectManager.getInstance().closeProject(project)
  }

  private fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 30_000
    // A step list read while the harness adds to it counts as not yet.
    while (!(try { condition() } catch (e: ConcurrentModificationException) { false })) {
      check(System.currentTimeMillis() < end) { "timed out" }
      Thread.sleep(20)
    }
  }
}
