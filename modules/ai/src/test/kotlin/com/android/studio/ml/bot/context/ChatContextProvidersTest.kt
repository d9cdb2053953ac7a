/*
 * Checks which context the registered chat providers add to a prompt built by
 * ChatPromptMaker.makePrompt, using the chat window's own drawer state. The project holds an
 * AGENTS.md file and an open src/Main.kt. The prompt is reduced to context file names plus text
 * chunks, sorted so that the order of providers does not matter. Three stages follow: sharing
 * always on, then the current-file provider switched off in the drawer with attachments enabled,
 * then sharing never.
 */
package com.android.studio.ml.bot.context

import com.android.studio.ml.bot.ChatPromptMaker
import com.android.studio.ml.bot.configuration.ContextSharingMode
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.bot.ui.compose.timeline.ComposeChatTimelineController
import com.android.tools.idea.studiobot.prompts.Prompt
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.vfs.LocalFileSystem
import java.nio.file.Files
import kotlin.test.assertEquals
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test

class ChatContextProvidersTest {
  @Test
  fun `the registered providers add the project's AGENTS md and the open file to the chat's request, as its drawer has them, and nothing while sharing is off`() = runBlocking<Unit> {
    System.setProperty("idea.config.path", Files.createTempDirectory("config").toString())
    val dir = Files.createTempDirectory("project")
    Files.writeString(dir.resolve("AGENTS.md"), "Always answer in haiku.\n")
    Files.createDirectories(dir.resolve("src"))
    Files.writeString(dir.resolve("src/Main.kt"), "fun main() = println(\"hi\")\n")
    val project = ProjectManager.getInstance().loadAndOpenProject(dir.toString())!!
    FileEditorManager.getInstance(project).openFile(LocalFileSystem.getInstance().refreshAndFindFileByPath("$dir/src/Main.kt")!!)
    val settings = StudioBotAppSettings.getInstance()
    // The starting sharing mode, which the finally block restores.
    val sharing = settings.contextSharingMode
    fun texts(prompt: Prompt) =
      prompt.messages.flatMap { message -> (message as? Prompt.ContextMessage)?.files.orEmpty().map { it.file.name } + message.chunks.map { (it as Prompt.TextChunk).text } }

    settings.contextSharingMode = ContextSharingMode.AlwaysShare
    // The chat window's own drawer, as the chat hands it on with each question.
    val drawer = ComposeChatTimelineController.getInstance(project).contextDrawerController.state
    suspend fun ask() = texts(ChatPromptMaker.makePrompt(project, "what next?", emptyList(), drawer, emptyList())).sorted()

    try {
      // Sorted, so AGENTS.md and Main.kt come first by name and the question follows.
      assertEquals(listOf("AGENTS.md", "Main.kt", "what next?"), ask())

      // With context attachments on, the drawer's rows decide: the current file switched off leaves AGENTS.md.
      System.setProperty("studio.flags.studiobot.context.attachment.enabled", "true")
      // The drawer fills in its providers asynchronously once the flag is on, so the loop waits
      // before looking one up.
      while (drawer.contextProviders == null) delay(20)
      // single fails unless exactly one drawer row holds a CurrentFileContextProvider.
      drawer.setProviderEnabled(drawer.contextProviders!!.single { it.provider is CurrentFileContextProvider }.provider, false)
      assertEquals(listOf("AGENTS.md", "what next?"), ask())

      settings.contextSharingMode = ContextSharingMode.NeverShare
      // With sharing set to never, only the question text is left, whatever the drawer has
      // enabled.
      assertEquals(listOf("what next?"), ask())
    } finally {
      System.clearProperty("studio.flags.studiobot.context.attachment.enabled")
      settings.contextSharingMode = sharing
    }
  }
}
