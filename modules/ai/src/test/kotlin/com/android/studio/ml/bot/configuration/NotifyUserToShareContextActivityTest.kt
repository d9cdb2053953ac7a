/*
 * Checks the per-project context-sharing notice that appears when a project is opened. setUp
 * points the IDE at fresh config and system folders, makes a local ModelServer the active
 * provider, and then sets the app-wide sharing mode. open loads a project and records it for
 * cleanup. notices filters the project's notifications down to those with the sharing notice's
 * title, and click runs one of the notice's actions through a data context carrying the project
 * and the notification. After each test, the original sharing mode is restored and the project and
 * server are closed.
 */
package com.android.studio.ml.bot.configuration

import com.android.studio.ml.ActiveModelProvider
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.templates.modelproviders.data.ModelDataStateManager
import com.android.studio.ml.templates.modelproviders.data.ProviderData
import com.android.studio.ml.templates.modelproviders.data.ProviderDetails
import com.android.studio.ml.templates.modelproviders.data.ProviderType
import com.intellij.notification.Notification
import com.intellij.notification.NotificationsManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import java.nio.file.Files
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import modelserver.ModelServer
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test

/** The notice a project opened with context sharing asked per project shows, and its answers. */
class NotifyUserToShareContextActivityTest {
  private val server = ModelServer(port = 0, chunkDelayMillis = 0)
  private var project: Project? = null
  /**
   * settings and initialMode are read when the instance is built, before any test changes the
   * mode, so stop() can put the mode back.
   */
  private val settings = StudioBotAppSettings.getInstance()
  private val initialMode = settings.contextSharingMode

  @AfterEach
  fun stop() {
    settings.contextSharingMode = initialMode
    project?.let { ProjectManager.getInstance().closeProject(it) }
    server.close()
  }

  private fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 30_000
    while (!condition()) {
      check(System.currentTimeMillis() < end) { "timed out" }
      Thread.sleep(20)
    }
  }

  /**
   * Matching on the bundle title ignores any other notifications the project shows.
   */
  private fun notices(project: Project): List<Notification> =
    NotificationsManager.getNotificationsManager().getNotificationsOfType(Notification::class.java, project)
      .filter { it.title == SmlBundle.message("sml.studiobot.settings.codeSharing.notification.title") }

  private fun setUp(mode: ContextSharingMode) {
    System.setProperty("idea.config.path", Files.createTempDirectory("config").toString())
    System.setProperty("idea.system.path", Files.createTempDirectory("system").toString())
    ModelDataStateManager.saveState(
      listOf(ProviderDetails("Local stand-in", ProviderType.LOCAL, providerData = ProviderData.LocalProviderData(server.port.toString())))
    )
    waitFor { ActiveModelProvider.getInstance().currentOrNull() != null }
    // The mode is set after the provider is active and before any project is opened.
    settings.contextSharingMode = mode
  }

  /** Opens [dir]; its startup activities have run when this returns. */
  private fun open(dir: String): Project = ProjectManager.getInstance().loadAndOpenProject(dir)!!.also { project = it }

  /** Clicks the notice's button [key] as the notification window does. */
  private fun Notification.click(project: Project, key: String) {
    // single() fails unless exactly one of the notice's actions has the button's bundle text.
    val action = actions.single { it.templateText == SmlBundle.message(key) }
    val data = DataContext { id ->
      when (id) {
        CommonDataKeys.PROJECT.name -> project
        // Notification.KEY maps to this notice, so the action can tell which notice was clicked.
        Notification.KEY.name -> this
        else -> null
      }
    }
    action.actionPerformed(AnActionEvent.createFromDataContext("Notification", null, data))
  }

  @Test
  fun `a project opened while sharing is asked per project shows the notice, and Allow opts it in`() {
    setUp(ContextSharingMode.AskPerProject)
    val project = open(Files.createTempDirectory("project").toString())
    // single() requires that the notice was shown exactly once for this project.
    val notice = notices(project).single()
    assertEquals(SmlBundle.message("sml.studiobot.settings.codeSharing.notification.text"), notice.content)
    assertTrue(notice.isImportant)

    notice.click(project, "sml.studiobot.settings.codeSharing.notification.yes")

    // Allow stores OptedIn in the project's settings service and expires the notice. The app
    // settings then report sharing as enabled for this project.
    assertEquals(StudioBotProjectSettingsImpl.ProjectContextSharing.OptedIn, project.service<StudioBotProjectSettings>().projectContextSharing)
    assertTrue(notice.isExpired)
    assertTrue(settings.isContextSharingEnabled(project))
  }

  @Test
  fun `an answered project is not asked again, nor is any project when sharing is not asked per project`() {
    setUp(ContextSharingMode.AskPerProject)
    val dir = Files.createTempDirectory("project").toString()
    // The same folder is reopened below, so the stored answer must survive closing the project.
    val first = open(dir)
    notices(first).single().click(first, "sml.studiobot.settings.codeSharing.notification.no")
    assertEquals(StudioBotProjectSettingsImpl.ProjectContextSharing.OptedOut, first.service<StudioBotProjectSettings>().projectContextSharing)
    ProjectManager.getInstance().closeProject(first)

    val reopened = open(dir)
    assertEquals(StudioBotProjectSettingsImpl.ProjectContextSharing.OptedOut, reopened.service<StudioBotProjectSettings>().projectContextSharing)
    // The stored OptedOut answer keeps the notice from showing again.
    assertTrue(notices(reopened).isEmpty())
    ProjectManager.getInstance().closeProject(reopened)

    // With AlwaysShare, no notice shows, even for a project that was never answered.
    settings.contextSharingMode = ContextSharingMode.AlwaysShare
    assertTrue(notices(open(Files.createTempDirectory("project").toString())).isEmpty())
  }
}
