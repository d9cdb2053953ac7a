/*
 * Checks that the web search tool is offered only once a model that searches the web is chosen,
 * and that its handler returns results from a local model server serving a folder of pages. The
 * test swaps in flags that enable own keys and web search, sets an API key and switches the chat
 * model. The finally block restores the default model, clears the key and puts back the earlier
 * flags so later tests start from the earlier state.
 */
package com.android.studio.ml

import com.android.studio.ml.bot.ChatModelPicker
import com.android.studio.ml.bot.ModelId
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.configuration.GeminiApiKeyService
import com.android.studio.ml.bot.defaultModelId
import com.android.studio.ml.experimental.GeminiChatModelProvider
import com.android.studio.ml.experimental.GeminiModel
import com.android.studio.ml.experimental.GeminiModels
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.read.WebSearchArgs
import com.google.aiplugin.agents.tools.read.WebSearchTool
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.components.ComponentManagerEx
import java.nio.file.Files
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import modelserver.ModelServer

class WebSearchToolsProviderTest {
  @Test
  fun `a chosen model that searches the web is offered web_search, which finds the pages of the search stand-in`() = runBlocking {
    System.setProperty("idea.config.path", Files.createTempDirectory("config").toString())
    val web = Files.createTempDirectory("web").apply {
      resolve("compose.html").writeText("<title>Compose BOM</title>\n<p>The latest Compose BOM is 2026.11.00.</p>\n")
      resolve("weather.md").writeText("# Weather\nSunny all week.\n")
    }
    // Port 0 is passed in, and the port actually used is read back from server.port when the
    // model's URL is built. Chunks are sent without delay and pages come from the web folder
    // above.
    val server = ModelServer(port = 0, chunkDelayMillis = 0, webDir = web)
    val flags = object : StudioBotFlags {
      override fun isBringYourOwnKeyEnabled() = true
      override fun isWebSearchToolEnabled() = true
    }
    val application = ApplicationManager.getApplication() as ComponentManagerEx
    // The current flags are saved before the swap so the finally block can restore them.
    val savedFlags = StudioBotFlags.getInstance()
    application.replaceRegularServiceInstance(StudioBotFlags::class.java, flags)
    GeminiApiKeyService.getInstance().setGeminiApiKey("any-key")
    val picker = ChatModelPicker.getInstance()
    try {
      picker.setChatModel(defaultModelId)
      // With the default model the provider is expected to return no tool sets at all, not an
      // empty set.
      assertEquals(emptyList(), WebSearchToolsProvider().getToolSets(null))

      picker.setChatModel(ModelId(GeminiChatModelProvider.NAME, GeminiModels.GEMINI_2_5_FLASH.id))
      // With the web-searching model there must be exactly one set holding exactly one tool, and
      // that tool must be the web search tool.
      val tool = WebSearchToolsProvider().getToolSets(null).single().tools.single() as WebSearchTool
      val project = ProjectManager.getInstance().loadAndOpenProject(Files.createTempDirectory("project").toString())!!
      val model = GeminiModel(GeminiModels.GEMINI_2_5_FLASH, "http://localhost:${server.port}/v1beta") { "any-key" }
      val answer = tool.createHandler(ToolContext(project, model = model), WebSearchArgs("latest compose bom")).handle().text()

      // Results are numbered, and each shows the page's title followed by its file URI in
      // parentheses.
      assertTrue(answer.startsWith("Web results for \"latest compose bom\":\n1. Compose BOM (${web.resolve("compose.html").toUri()})"), answer)
      // The matching page's text must appear, and the weather page, which does not match the
      // query, must not.
      assertTrue("The latest Compose BOM is 2026.11.00." in answer && "Weather" !in answer, answer)
    } finally {
      picker.setChatModel(defaultModelId)
      GeminiApiKeyService.getInstance().setGeminiApiKey("")
      application.replaceRegularServiceInstance(StudioBotFlags::class.java, savedFlags)
      server.close()
    }
  }
}
