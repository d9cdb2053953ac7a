/*
 * Checks that the inline completion widget, built by a real status bar for an opened project,
 * reports completion as disabled, and that its menu's first row gives that reason. It then checks
 * that the menu's enable action turns the app setting on and that the widget reaches ACTIVE once
 * the user is signed in with every OAuth scope. The status and the tooltip are polled because they
 * may change after the call that causes the change has returned. The finally block restores the
 * two settings, the sign-in state and the project, even when an assertion fails partway through.
 */
package com.android.studio.ml.completion

import com.android.studio.ml.SmlBundle
import com.android.studio.ml.action.EnableCompletionsAction
import com.android.studio.ml.bot.configuration.ContextSharingMode
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.completion.SmlInlineCompletionStatusBarWidgetFactory.Widget.CompletionStatus
import com.google.gct.login2.GoogleLoginService
import com.google.gct.login2.OAuthScope
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.impl.ApplicationImpl
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.impl.status.IdeStatusBarImpl
import java.nio.file.Files
import javax.swing.JLabel
import javax.swing.SwingUtilities
import kotlin.test.assertEquals
import org.junit.jupiter.api.Test

/** The inline completion status bar widget: registered, it tells why completion does not work, and its menu's switch turns completion on. */
class SmlInlineCompletionStatusBarWidgetTest {
  @Test
  fun `the widget tells why completion is off, and its menu turns it on`() {
    val settings = StudioBotAppSettings.getInstance()
    // Both values are read before anything changes, so the finally block can write back exactly
    // what the app had.
    val (sharing, completion) = settings.contextSharingMode to settings.isCodeCompletionEnabled
    settings.contextSharingMode = ContextSharingMode.AlwaysShare
    // With context sharing allowed and completion off, the test expects the widget's status to be
    // CODE_COMPLETION_DISABLED, as asserted below.
    settings.isCodeCompletionEnabled = false
    val project = ProjectManager.getInstance().loadAndOpenProject(Files.createTempDirectory("project").toString())!!
    val app = ApplicationManager.getApplication() as ApplicationImpl
    // Constructing the status bar for the project creates its registered widgets, which is how the
    // label searched for below comes to exist.
    val statusBar = IdeStatusBarImpl(project, app, app.plugins)
    try {
      // The status bar shows the registered widget, inactive.
      val label = statusBar.components.filterIsInstance<JLabel>().single { it.toolTipText?.contains("code completion is") == true }
      awaitTooltip(label, inactiveStatusString)
      // This is a second Widget, separate from the one the status bar made. It is queried and
      // driven directly, then disposed at the end.
      val widget = SmlInlineCompletionStatusBarWidgetFactory.Widget(project)
      assertEquals(CompletionStatus.CODE_COMPLETION_DISABLED, widget.determineCurrentStatus())

      // The menu's first row says why; its switch turns completion on, and the user, once authorized (the sign-in stand-in
      // grants the assistant's scopes), has it active.
      val actions = widget.getActions()
      assertEquals(SmlBundle.message("sml.completion.statusBarWidget.status.disabled"), actions.first().templatePresentation.text)
      val enable = actions.filterIsInstance<EnableCompletionsAction>().single()
      // The action runs with an empty data context, and the next assertion shows that this is
      // enough for it to change the app-wide setting.
      enable.actionPerformed(AnActionEvent.createFromDataContext("StatusBarWidget", null, DataContext.EMPTY_CONTEXT))
      assertEquals(true, settings.isCodeCompletionEnabled)
      // Logging in with every OAuthScope entry is what lets the status move from
      // enabled-but-unauthorized to ACTIVE.
      GoogleLoginService.getInstance().logIn(OAuthScope.entries)
      val deadline = System.currentTimeMillis() + 10_000
      // Polls every 50 ms for at most 10 seconds. If ACTIVE never arrives, the assertion after the
      // loop reports the last status seen.
      while (widget.determineCurrentStatus() != CompletionStatus.ACTIVE && System.currentTimeMillis() < deadline) Thread.sleep(50)
      assertEquals(CompletionStatus.ACTIVE, widget.determineCurrentStatus())
      Disposer.dispose(widget)
    } finally {
      statusBar.dispose()
      // Signed in again as at start, the assistant not authorized.
      GoogleLoginService.getInstance().logOutAllUsers()
      GoogleLoginService.getInstance().logIn(emptyList())
      ProjectManager.getInstance().closeProject(project)
      settings.contextSharingMode = sharing
      settings.isCodeCompletionEnabled = completion
    }
  }

  /**
   * Waits up to 10 seconds for the tooltip to equal the expected text, then asserts, so a timeout
   * shows the last tooltip seen. The empty invokeAndWait lets events already queued on the Swing
   * thread run before each check. Because invokeAndWait throws when called on that thread, this
   * helper must be called from another thread.
   */
  private fun awaitTooltip(label: JLabel, tooltip: String) {
    val deadline = System.currentTimeMillis() + 10_000
    while (label.toolTipText != tooltip && System.currentTimeMillis() < deadline) {
      SwingUtilities.invokeAndWait {}
      Thread.sleep(50)
    }
    assertEquals(tooltip, label.toolTipText)
  }
}
