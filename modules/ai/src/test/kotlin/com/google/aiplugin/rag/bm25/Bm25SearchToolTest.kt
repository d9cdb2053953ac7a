/*
 * Opens a small project whose files are indexed as it opens, then calls the code_search and grep
 * tools from ToolsProvider directly through their handlers and decodes the JSON text they return
 * with Gson. Both tests use the same three files, so the expected order follows from how often
 * each file names frobnicate and how long the file is.
 */
package com.google.aiplugin.rag.bm25

import com.google.aiplugin.agents.ToolsProvider
import com.google.aiplugin.agents.tools.ToolContext
import com.google.gson.Gson
import com.google.aiplugin.rag.internal.RagSearchToolResult
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.google.aiplugin.agents.tools.search.GrepToolArgs
import com.google.aiplugin.agents.tools.search.GrepToolResult
import java.nio.file.Files
import kotlin.io.path.writeText
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test

class Bm25SearchToolTest {
  @Test
  fun `the code search tool returns the project's files holding a word, best match first`() = runBlocking {
    val project = openIndexedProject()
    // single fails unless exactly one tool is named code_search, and the cast requires the BM25
    // implementation.
    val tool = ToolsProvider.getTools().single { it.name == "code_search" } as Bm25SearchTool
    val response = tool.createHandler(ToolContext(project), Bm25SearchTool.Args(listOf("frobnicate"))).handle()

    val files = Gson().fromJson(response.text(), RagSearchToolResult::class.java).files
    val base = project.basePath!!
    // Often.kt names the word three times in one short line and comes first; Once.kt names it once
    // among many words and comes second; Never.kt and the file under .git are absent.
    assertEquals(listOf("$base/Often.kt", "$base/Once.kt"), files)
  }

  @Test
  fun `the grep tool puts the files both its grep and the index find before those only the index finds`() = runBlocking {
    val project = openIndexedProject()
    val grep = ToolsProvider.getTools().single { it.name == "grep" }
    // The escaped parenthesis makes the pattern match only frobnicate followed by an opening
    // parenthesis, which only Often.kt holds.
    val response = (grep as Bm25GrepTool).createHandler(ToolContext(project), GrepToolArgs("frobnicate\\(")).handle()

    val base = project.basePath!!
    val found = Gson().fromJson(response.text(), Array<GrepToolResult>::class.java).toList()
    // Once.kt is still listed, after Often.kt, because the index finds the word there; each result
    // pairs the file with its line holding the word.
    assertEquals(listOf(GrepToolResult("$base/Often.kt", "fun frobnicate() = frobnicate(frobnicate)"), GrepToolResult("$base/Once.kt", "// We frobnicate here once, among many other words that make this file longer.")), found)
  }

  /** A project of three files (two of them naming `frobnicate`), indexed as it opens. */
  private fun openIndexedProject(): Project {
    System.setProperty("idea.system.path", Files.createTempDirectory("system").toString())
    val folder = Files.createTempDirectory("project")
    folder.resolve("Once.kt").writeText("// We frobnicate here once, among many other words that make this file longer.\nclass Once\n")
    folder.resolve("Often.kt").writeText("fun frobnicate() = frobnicate(frobnicate)\n")
    // Never.kt lacks the word and must not appear in either result.
    folder.resolve("Never.kt").writeText("class Never\n")
    // This file holds nothing but the word, so its absence from both results shows .git is neither
    // indexed nor searched.
    Files.createDirectories(folder.resolve(".git")).resolve("frobnicate").writeText("frobnicate")

    // Opening the project runs the startup activity that indexes its files.
    val project = ProjectManager.getInstance().loadAndOpenProject(folder.toString())!!
    (Bm25IndexerService.getInstance() as Bm25IndexerServiceImpl).indexWriter.commit()
    return project
  }
}
