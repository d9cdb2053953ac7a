/*
 * Opens a new project and checks that the McpHost service comes into being when the chat tool
 * window is shown, and not before. getServiceIfCreated returns the service without creating it,
 * which is what lets the first assertion see it missing.
 */
package com.google.aiplugin.mcp

import com.android.studio.ml.bot.BotToolWindowFactory
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.wm.ToolWindowManager
import java.nio.file.Files
import javax.swing.SwingUtilities
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import org.junit.jupiter.api.Test

class McpHostToolWindowTest {
  @Test
  fun `showing the chat's tool window starts the project's MCP host before any request asks for tools`() {
    System.setProperty("idea.config.path", Files.createTempDirectory("config").toString())
    System.setProperty("idea.system.path", Files.createTempDirectory("system").toString())
    val project = ProjectManager.getInstance().loadAndOpenProject(Files.createTempDirectory("project").toString())!!
    try {
      assertNull(project.getServiceIfCreated(McpHost::class.java))
      val toolWindow = ToolWindowManager.getInstance(project).getToolWindow(BotToolWindowFactory.TOOLWINDOW_ID)!!
      // The window must be shown on the Swing event thread; invokeAndWait blocks until show has
      // returned there.
      SwingUtilities.invokeAndWait { toolWindow.show() }
      // McpHost's StudioBotToolWindowListener heard the window shown and asked the host for its clients.
      assertNotNull(project.getServiceIfCreated(McpHost::class.java))
    }
    finally {
      // Closed in finally, so a failed assertion doesn't leave the project open.
      ProjectManager.getInstance().closeProject(project)
    }
  }
}
