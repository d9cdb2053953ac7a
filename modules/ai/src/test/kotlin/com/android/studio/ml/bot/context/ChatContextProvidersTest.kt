package com.android.studio.ml.bot.context

import com.android.studio.ml.bot.ChatPromptMaker
import com.android.studio.ml.bot.configuration.ContextSharingMode
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.tools.idea.studiobot.prompts.Prompt
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.vfs.LocalFileSystem
import java.nio.file.Files
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test

class ChatContextProvidersTest {
  @Test
  fun `the registered providers add the project's AGENTS md and the open file to the chat request, and nothing while sharing is off`() = runBlocking<Unit> {
    System.setProperty("idea.config.path", Files.createTempDirectory("config").toString())
    val dir = Files.createTempDirectory("project")
    Files.writeString(dir.resolve("AGENTS.md"), "Always answer in haiku.\n")
    Files.createDirectories(dir.resolve("src"))
    Files.writeString(dir.resolve("src/Main.kt"), "fun main() = println(\"hi\")\n")
    val project = ProjectManager.getInstance().loadAndOpenProject(dir.toString())!!
    FileEditorManager.getInstance(project).openFile(LocalFileSystem.getInstance().refreshAndFindFileByPath("$dir/src/Main.kt")!!)
    val settings = StudioBotAppSettings.getInstance()
    val sharing = settings.contextSharingMode
    fun texts(prompt: Prompt) =
      prompt.messages.flatMap { message -> (message as? Prompt.ContextMessage)?.files.orEmpty().map { it.file.name } + message.chunks.map { (it as Prompt.TextChunk).text } }

    try {
      settings.contextSharingMode = ContextSharingMode.AlwaysShare
      val shared = texts(ChatPromptMaker.makePrompt(project, "what next?", emptyList(), null, emptyList())).sorted()
      assertEquals(listOf("AGENTS.md", "Main.kt", "what next?"), shared)

      settings.contextSharingMode = ContextSharingMode.NeverShare
      assertEquals(listOf("what next?"), texts(ChatPromptMaker.makePrompt(project, "what next?", emptyList(), null, emptyList())))
    } finally {
      settings.contextSharingMode = sharing
    }
  }
}
