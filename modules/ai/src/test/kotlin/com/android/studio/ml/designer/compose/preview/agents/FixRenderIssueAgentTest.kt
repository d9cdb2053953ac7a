/*
 * Checks that FixRenderIssueAgent refuses a prompt when context sharing is NeverShare and the
 * prompt's context holds a project file the user did not attach. The model and invocation context
 * are proxies that throw UnsupportedOperationException on any call. The test therefore passes only
 * if the agent fails with IllegalStateException before using either; UnsupportedOperationException
 * is not an IllegalStateException, so assertFailsWith would fail.
 */
package com.android.studio.ml.designer.compose.preview.agents

import com.android.studio.ml.bot.configuration.ContextSharingMode
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.tools.idea.studiobot.GenerationConfig
import com.android.tools.idea.studiobot.Model
import com.android.tools.idea.studiobot.prompts.buildPrompt
import com.google.aiplugin.agents.InvocationContext
import com.google.aiplugin.agents.RunConfig
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.vfs.LocalFileSystem
import java.lang.reflect.Proxy
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

/** The render issue agent's prompt, which may carry project files only when the user shares context. */
class FixRenderIssueAgentTest {
  @Test
  fun `a project file the user did not attach is not sent while context sharing is off`() = runBlocking {
    // Must be set before StudioBotAppSettings is first read, so the settings live in a fresh temp
    // folder.
    System.setProperty("idea.config.path", Files.createTempDirectory("config").toString())
    StudioBotAppSettings.getInstance().contextSharingMode = ContextSharingMode.NeverShare
    // The default project is enough because the file is located through LocalFileSystem and not
    // through a project folder.
    val project = ProjectManager.getInstance().defaultProject
    val path = Files.createTempDirectory("project").resolve("Card.kt")
    Files.writeString(path, "@Composable\nfun Card() {}\n")
    val file = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(path)!!
    val prompt = buildPrompt(null) {
      // attachedByUser = false with includeContents = true is the case the sharing check must
      // catch.
      context { virtualFile(file, null, attachedByUser = false, textRange = null, includeContents = true) }
      userMessage { text("Fix the preview", emptyList()) }
    }
    val model = stand<Model>()
    val agent = FixRenderIssueAgent(project, emptyList(), emptySet())

    val failure = assertFailsWith<IllegalStateException> {
      agent.run(stand<InvocationContext>(), model, prompt, RunConfig(), GenerationConfig())
    }
    // startsWith allows more text after the sentence; the message is passed as the assertion
    // message for a readable failure.
    assertTrue(failure.message!!.startsWith("User has not enabled context sharing."), failure.message)
  }

  /**
   * Builds a java.lang.reflect.Proxy implementing only T, so T must be an interface. Every method,
   * toString and equals included, throws UnsupportedOperationException.
   */
  private inline fun <reified T> stand(): T =
    Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, _, _ -> throw UnsupportedOperationException() } as T
}
