package com.google.aiplugin.rag.bm25

import com.google.aiplugin.agents.ToolsProvider
import com.google.aiplugin.agents.tools.ToolContext
import com.google.gson.Gson
import com.google.aiplugin.rag.internal.RagSearchToolResult
import com.intellij.openapi.project.ProjectManager
import java.nio.file.Files
import kotlin.io.path.writeText
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test

class Bm25SearchToolTest {
  @Test
  fun `the code search tool returns the project's files holding a word, best match first`() = runBlocking {
    System.setProperty("idea.system.path", Files.createTempDirectory("system").toString())
    val folder = Files.createTempDirectory("project")
    folder.resolve("Once.kt").writeText("// We frobnicate here once, among many other words that make this file longer.\nclass Once\n")
    folder.resolve("Often.kt").writeText("fun frobnicate() = frobnicate(frobnicate)\n")
    folder.resolve("Never.kt").writeText("class Never\n")
    Files.createDirectories(folder.resolve(".git")).resolve("frobnicate").writeText("frobnicate")

    // Opening the project runs the startup activity that indexes its files.
    val project = ProjectManager.getInstance().loadAndOpenProject(folder.toString())!!
    (Bm25IndexerService.getInstance() as Bm25IndexerServiceImpl).indexWriter.commit()

    val tool = ToolsProvider.getTools().single { it.name == "code_search" } as Bm25SearchTool
    val response = tool.createHandler(ToolContext(project), Bm25SearchTool.Args(listOf("frobnicate"))).handle()

    val files = Gson().fromJson(response.text(), RagSearchToolResult::class.java).files
    val base = project.basePath!!
    assertEquals(listOf("$base/Often.kt", "$base/Once.kt"), files)
  }
}
