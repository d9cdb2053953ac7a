/*
 * Runs the code_search tool in embedding mode end to end: a ModelServer on a free port answers the
 * Gemini API, a temporary home folder holds the key file, and two small Kotlin files are embedded
 * into the vector database before the query. The test expects the notes file to rank first for
 * "save a note". Changed properties are saved first and restored in finally, cleared where they
 * had been unset, and the server is closed there too; idea.system.path is set but not restored.
 */
package com.google.aiplugin.rag.embedding

import com.android.studio.ml.experimental.GeminiEmbeddingModel
import com.android.studio.ml.experimental.GeminiEmbeddingModels
import com.google.aiplugin.agents.ToolsProvider
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.rag.internal.IndexerModeProvider
import com.google.aiplugin.rag.internal.RagSearchToolResult
import com.google.aiplugin.rag.internal.id
import com.google.gson.Gson
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.vfs.LocalFileSystem
import java.nio.file.Files
import kotlin.io.path.writeText
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking
import modelserver.ModelServer
import org.junit.jupiter.api.Test

class EmbeddingSearchToolTest {
  @Test
  fun `in embedding mode the code search finds the file whose embedding is closest to the query`() = runBlocking {
    // Port 0 lets the server pick a free port, which is read back through server.port for the API
    // base URL below.
    val server = ModelServer(port = 0, chunkDelayMillis = 0)
    val home = Files.createTempDirectory("home").apply { resolve("gemini.key").writeText("any-key") }
    // Maps each key to its prior value, null when unset, so finally can put each one back or clear
    // it.
    val saved = listOf("user.home", "idea.is.internal", IndexerModeProvider.RAG_INDEX_PROPERTY_KEY, "gemini.api.base.url").associateWith { System.getProperty(it) }
    System.setProperty("user.home", home.toString())
    System.setProperty("idea.is.internal", "true")
    System.setProperty(IndexerModeProvider.RAG_INDEX_PROPERTY_KEY, "embedding")
    System.setProperty("gemini.api.base.url", "http://localhost:${server.port}/v1beta")
    System.setProperty("idea.system.path", Files.createTempDirectory("system").toString())
    try {
      val folder = Files.createTempDirectory("project").toRealPath()
      folder.resolve("Notes.kt").writeText("class NoteRepository { fun saveNote(note: String) {} }\n")
      folder.resolve("Weather.kt").writeText("class WeatherForecast { fun temperature(city: String) = 21 }\n")
      val project = ProjectManager.getInstance().loadAndOpenProject(folder.toString())!!
      // Opening the project queued its files; they are embedded here rather than when the queue is next idle.
      val files = listOf("Notes.kt", "Weather.kt").map { LocalFileSystem.getInstance().findFileByPath("$folder/$it")!! }
      val service = EmbeddingIndexerService.getInstance() as EmbeddingIndexerServiceImpl
      // mapNotNull drops any file without an id, so only files that have one are embedded, with
      // the default embedding model.
      service.addEmbeddingsToDB(files.mapNotNull { it.id }, GeminiEmbeddingModel.embeddingModel(GeminiEmbeddingModels.DEFAULT))

      val tool = ToolsProvider.getTools().single { it.name == "code_search" } as EmbeddingSearchTool
      val response = tool.createHandler(ToolContext(project), EmbeddingSearchTool.Args("save a note")).handle()

      // The response text is decoded into RagSearchToolResult and only its first file is compared,
      // against the full real path built from folder.
      assertEquals("$folder/Notes.kt", Gson().fromJson(response.text(), RagSearchToolResult::class.java).files.first())
    } finally {
      saved.forEach { (key, value) -> if (value == null) System.clearProperty(key) else System.setProperty(key, value) }
      server.close()
    }
  }
}
