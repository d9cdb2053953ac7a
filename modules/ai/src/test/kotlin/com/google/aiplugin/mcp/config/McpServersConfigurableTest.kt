/*
 * Drives the MCP settings page as a user would: enables MCP, enters an mcp.json that starts a
 * small server process, applies, then waits until the project's McpHost reports the server's one
 * tool and calls it through McpToolWrapper. A second page is built with a dispatcher that only
 * queues tasks, so the test can decide when that page's loading and saving run and check the saved
 * file after each step.
 */
package com.google.aiplugin.mcp.config

import com.google.aiplugin.agents.McpToolWrapper
import com.google.aiplugin.agents.NoArgs
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.mcp.McpHost
import com.intellij.openapi.project.ProjectManager
import java.io.File
import java.nio.file.Files
import java.util.concurrent.Executor
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Test

class McpServersConfigurableTest {
  @Test
  fun `a server added on the MCP settings page offers its tool to the agent and a call returns its computed result`() = runBlocking {
    System.setProperty("idea.config.path", Files.createTempDirectory("config").toString())
    val project = ProjectManager.getInstance().loadAndOpenProject(Files.createTempDirectory("project").toString())!!
    // The stand-in MCP server (stubs/mcp-server), started as the user's mcp.json says.
    val dir = File(System.getProperty("mcp.server.dir"))
    // The classpath is the server's compiled classes followed by the classpath listed in
    // classpath.txt, joined with the platform's path separator.
    val classpath = File(dir, "classes").path + File.pathSeparator + File(dir, "classpath.txt").readText().trim()
    // The server process runs on the same Java as the test.
    val java = File(System.getProperty("java.home"), "bin/java").path

    val page = McpServersConfigurable()
    page.mcpServersEnabled = true
    page.configText = """{"mcpServers": {"calc": {"command": "$java", "args": ["-cp", "$classpath", "mcpserver.MainKt"]}}}"""
    // The entered text differs from the saved configuration, so the page reports a change.
    assertTrue(page.isModified())
    page.apply()

    // The server starts in the background, so this polls getTools every 200 ms for up to a minute;
    // the map must then hold exactly one tool with its client.
    val (tool, client) = withTimeout(60_000) {
      var tools = McpHost.getInstance(project).getTools()
      while (tools.isEmpty()) {
        delay(200)
        tools = McpHost.getInstance(project).getTools()
      }
      tools.entries.single().toPair()
    }
    assertEquals("add", tool.name)
    // The arguments 2 and 40.5 go to the server's add tool, whose sum 42.5 comes back as text.
    val wrapper = McpToolWrapper(client, tool, mapOf("a" to 2, "b" to 40.5))
    // The wrapper's name joins the server's name and the tool name with a double underscore.
    assertEquals("standin-mcp-server__add", wrapper.name)
    assertEquals("42.5", wrapper.createHandler(ToolContext(project), NoArgs).handle().text())
    // apply also wrote the entered text to configFile.
    assertTrue(Files.readString(McpServersConfigurable.configFile).contains("mcpserver.MainKt"))
    page.disposeUIResources()

    // A page opened later shows the saved file, and an edit applied just before it closes is still saved.
    val queued = mutableListOf<Runnable>()
    // Tasks sent to this dispatcher are only queued; runQueued runs them in order, including any
    // they queue, until none is left.
    val dispatcher = Executor { queued += it }.asCoroutineDispatcher()
    val runQueued = { while (queued.isNotEmpty()) queued.removeAt(0).run() }
    val next = McpServersConfigurable(GlobalMcpServerRegistry.getInstance(), dispatcher, CoroutineScope(SupervisorJob() + dispatcher))
    // Running the queue lets the new page load the saved file into configText.
    runQueued()
    assertEquals(Files.readString(McpServersConfigurable.configFile), next.configText)
    next.configText += "\n"
    next.apply()
    next.disposeUIResources()
    // The save queued by apply and disposeUIResources runs only here, and after it the file holds
    // the edited text with its added newline.
    runQueued()
    assertEquals(next.configText, Files.readString(McpServersConfigurable.configFile))
  }
}
