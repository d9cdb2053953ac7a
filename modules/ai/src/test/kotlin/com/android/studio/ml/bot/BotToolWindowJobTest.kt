package com.android.studio.ml.bot

import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.openapi.wm.impl.ToolWindowImpl
import java.nio.file.Files
import javax.swing.SwingUtilities
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test

/** The chat tool window as the plug-in registers it. */
class BotToolWindowJobTest {
  private var project: Project? = null

  @AfterEach
  fun close() {
    project?.let { ProjectManager.getInstance().closeProject(it) }
  }

  @Test
  fun `the registered StudioBot tool window builds the chat's content and title actions for a project`() {
    System.setProperty("idea.config.path", Files.createTempDirectory("config").toString())
    System.setProperty("idea.system.path", Files.createTempDirectory("system").toString())
    val project = ProjectManager.getInstance().loadAndOpenProject(Files.createTempDirectory("project").toString())!!.also { project = it }

    val toolWindow = assertNotNull(ToolWindowManager.getInstance(project).getToolWindow(BotToolWindowFactory.TOOLWINDOW_ID)) as ToolWindowImpl
    SwingUtilities.invokeAndWait { toolWindow.ensureContentCreated() }

    // Agent mode is off by default: one untitled Chat content, and New Chat, Clear History and Recent Chats in the title.
    assertEquals(listOf<String?>(null), toolWindow.contentManager.contents.map { it.displayName })
    assertEquals(3, toolWindow.titleActions.size)
  }
}
