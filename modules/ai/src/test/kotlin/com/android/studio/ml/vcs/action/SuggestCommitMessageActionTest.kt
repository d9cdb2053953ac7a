/*
 * Exercises the commit-message suggestion action end to end. Each test builds a throwaway Git
 * repository with the git command line, opens it as a project, and drives the action through a
 * CommitWorkflowPanel's data context. The reply comes from a local ModelServer reached through an
 * AidaServer, and because it repeats the diff the action sent, the assertions read that diff
 * straight out of the commit message field. The servers, the flag property and the replaced
 * services are set up once in init and torn down in stop, so each test sets context sharing itself
 * and restores anything else it changes. Asynchronous steps are awaited by polling with waitFor.
 */
package com.android.studio.ml.vcs.action

import aidaserver.AidaServer
import com.android.studio.ml.aida.AidaEndpoint
import com.android.studio.ml.bot.AndroidStudioGeminiFlags
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.configuration.ContextSharingMode
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.vcs.FilteringPatchWriter
import com.android.tools.idea.studiobot.StudioBot
import com.intellij.ide.DataManager
import com.intellij.notification.Notification
import com.intellij.notification.NotificationsManager
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.ComponentManagerEx
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.vcs.commit.CommitWorkflowPanel
import com.intellij.vcs.log.impl.VcsProjectLog
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import modelserver.ModelServer
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class SuggestCommitMessageActionTest {
  /**
   * Port 0 lets the system pick a free port; the chosen one is read back afterwards through port
   * and openAiBaseUrl.
   */
  private val modelServer = ModelServer(port = 0, chunkDelayMillis = 0)
  /**
   * The AIDA server is given the model server's base URL, so a suggestion travels from
   * AidaEndpoint to aidaServer and on to modelServer.
   */
  private val aidaServer = AidaServer(port = 0, modelBaseUrl = modelServer.openAiBaseUrl)
  /**
   * System property that turns the suggestion on; the visibility test clears it briefly and sets
   * it back to "true".
   */
  private val flag = "studio.flags.commit.message.suggestion"

  /**
   * Runs once before any test, because the instance is per class. It gives the run its own empty
   * config folder, and it sets the address property before the no-argument AidaEndpoint is created
   * on the next line; the slow-model test creates that same default endpoint in its finally block
   * to return to this server.
   */
  init {
    System.setProperty("idea.config.path", Files.createTempDirectory("config").toString())
    System.setProperty(AidaEndpoint.ADDRESS_PROPERTY, "localhost:${aidaServer.port}")
    (ApplicationManager.getApplication() as ComponentManagerEx).replaceRegularServiceInstance(AidaEndpoint::class.java, AidaEndpoint())
    // Must be set before any action update; with it cleared, the action is hidden, as the
    // visibility test shows.
    System.setProperty(flag, "true")
    // The registered flags (other tests put their own in place).
    (ApplicationManager.getApplication() as ComponentManagerEx).replaceRegularServiceInstance(StudioBotFlags::class.java, AndroidStudioGeminiFlags())
  }

  /**
   * System properties are JVM-wide, so the flag is cleared to keep it from reaching later test
   * classes; then both servers are closed.
   */
  @AfterAll
  fun stop() {
    System.clearProperty(flag)
    aidaServer.close()
    modelServer.close()
  }

  /**
   * Both committed files are edited: Greeter's "Hi" becomes "Hello" and Counter's 0 becomes 1. The
   * echoed reply proves that both hunks were sent.
   */
  @Test
  fun `the commit message of two changed files is the model's answer to their diff`() {
    // Context sharing gates the action (NeverShare disables it in the visibility test), and the
    // setting outlives a test, so each test sets it.
    StudioBotAppSettings.getInstance().contextSharingMode = ContextSharingMode.AlwaysShare
    val folder = repository()
    Files.writeString(folder.resolve("src/Greeter.kt"), "class Greeter {\n  fun greet() = \"Hello\"\n}\n")
    Files.writeString(folder.resolve("src/Counter.kt"), "class Counter {\n  var count = 1\n}\n")
    // The !! makes a failed project open fail the test at once.
    val project = ProjectManager.getInstance().loadAndOpenProject(folder.toString())!!
    val panel = CommitWorkflowPanel(project)
    val action = ActionManager.getInstance().getAction("SuggestCommitMessageAction")!!
    // The action is on the commit message's toolbar.
    assertTrue(action in (ActionManager.getInstance().getAction("Vcs.MessageActionGroup") as ActionGroup).getChildren(null))
    // The action is only enabled once StudioBot reports itself available; waitFor polls for up to
    // 30 seconds.
    waitFor { StudioBot.getInstance().isAvailable() }
    val event = event(panel)
    // update runs on the same event first, as the IDE would run it, and it has to enable the
    // action.
    action.update(event)
    assertTrue(event.presentation.isEnabledAndVisible)
    // A draft message that the suggestion must replace.
    panel.commitMessageUi.text = "draft"

    action.actionPerformed(event)

    // A non-empty field alone could be a reply still arriving. KEY holds the running generation
    // while it runs (see the stop test), so waiting for KEY to be null as well ensures the whole
    // reply has been read.
    waitFor { panel.commitMessageUi.text.isNotEmpty() && project.getUserData(SuggestCommitMessageAction.KEY) == null }
    val message = panel.commitMessageUi.text
    // The stand-in model echoes the diff (the user message) in capitals: both files' hunks, without revision ids.
    assertTrue(message.startsWith("You said: \"--- A/SRC/COUNTER.KT\n+++ B/SRC/COUNTER.KT\n@@ -1,3 +1,3 @@\n CLASS COUNTER {\n-  VAR COUNT = 0\n+  VAR COUNT = 1\n"), message)
    // Greeter's hunk only has to appear somewhere; its trailing newline is left out of the match.
    assertTrue(message.contains("--- A/SRC/GREETER.KT\n+++ B/SRC/GREETER.KT\n@@ -1,3 +1,3 @@\n CLASS GREETER {\n-  FUN GREET() = \"HI\"\n+  FUN GREET() = \"HELLO\""), message)
    // The server's closing tally: the request held two messages and only one was the user's, so
    // the diff went out as a single user message.
    assertTrue(message.endsWith("(2 messages received, 1 of them from you.)"), message)
    ProjectManager.getInstance().closeProject(project)
  }

  /**
   * A second press while the answer streams cancels the run and restores the draft that the first
   * press cleared.
   */
  @Test
  fun `pressed again while it runs, the action stops and puts the old message back`() {
    StudioBotAppSettings.getInstance().contextSharingMode = ContextSharingMode.AlwaysShare
    val app = ApplicationManager.getApplication() as ComponentManagerEx
    // A model that answers slowly, so that the generation is still running when the action is pressed again.
    ModelServer(port = 0, chunkDelayMillis = 200).use { slowModel ->
      AidaServer(port = 0, modelBaseUrl = slowModel.openAiBaseUrl).use { slowAida ->
        app.replaceRegularServiceInstance(AidaEndpoint::class.java, AidaEndpoint("localhost:${slowAida.port}"))
        // The endpoint was switched to the slow server just above. The finally block puts the
        // default endpoint back even if an assertion fails, so later tests reach the shared
        // servers again.
        try {
          val folder = repository()
          Files.writeString(folder.resolve("src/Counter.kt"), "class Counter {\n  var count = 3\n}\n")
          val project = ProjectManager.getInstance().loadAndOpenProject(folder.toString())!!
          val panel = CommitWorkflowPanel(project)
          val action = ActionManager.getInstance().getAction("SuggestCommitMessageAction")!!
          waitFor { StudioBot.getInstance().isAvailable() }
          // This draft is what must come back after the stop.
          panel.commitMessageUi.text = "draft"
          action.actionPerformed(event(panel))
          // Waits until the job is both stored under KEY and active, so that the second press hits
          // a live generation.
          waitFor { project.getUserData(SuggestCommitMessageAction.KEY)?.job?.isActive == true }
          // The job is kept aside because the stop clears KEY, and the job's end is still checked
          // after that.
          val job = project.getUserData(SuggestCommitMessageAction.KEY)!!.job
          // While it runs, the field is emptied and the action offers to stop.
          assertEquals("", panel.commitMessageUi.text)
          // An update on a fresh event while the job runs relabels the action as a stop.
          val running = event(panel)
          action.update(running)
          assertEquals("Stop Suggest Commit Message", running.presentation.text)

          // The second press gets its own event, as each press in the IDE does.
          action.actionPerformed(event(panel))

          // Checked straight after actionPerformed returns, with no wait: restoring the draft and
          // clearing KEY happen within that call.
          assertEquals("draft", panel.commitMessageUi.text)
          assertNull(project.getUserData(SuggestCommitMessageAction.KEY))
          // The job may take a moment to wind down. It must end as cancelled, and once it has
          // ended no late chunk may have overwritten the draft.
          waitFor { job.isCompleted }
          assertTrue(job.isCancelled)
          assertEquals("draft", panel.commitMessageUi.text)
          ProjectManager.getInstance().closeProject(project)
        }
        finally {
          app.replaceRegularServiceInstance(AidaEndpoint::class.java, AidaEndpoint())
        }
      }
    }
  }

  /**
   * The committed logo.bin and secret.txt get new content, NOTES.md is new and untracked, and
   * .aiexclude names secret.txt. The diff should therefore show an added file and a binary change,
   * and leave out the excluded file.
   */
  @Test
  fun `the diff holds new and binary files, and leaves out files that aiexclude names`() {
    StudioBotAppSettings.getInstance().contextSharingMode = ContextSharingMode.AlwaysShare
    val folder = repository()
    Files.write(folder.resolve("logo.bin"), byteArrayOf(1, 0, 3))
    Files.writeString(folder.resolve("secret.txt"), "token=2\n")
    Files.writeString(folder.resolve("NOTES.md"), "# Notes\n")
    // An .aiexclude at the repository root that lists the one path to keep out of the diff.
    Files.writeString(folder.resolve(".aiexclude"), "secret.txt\n")
    val project = ProjectManager.getInstance().loadAndOpenProject(folder.toString())!!
    val panel = CommitWorkflowPanel(project)
    // Git's blob ids for the committed logo.bin and for the working-tree copy; the expected index
    // line is built from both and upper-cased to match the echoed reply.
    val before = git(folder, "rev-parse", "HEAD:logo.bin").trim()
    val after = git(folder, "hash-object", "logo.bin").trim()
    waitFor { StudioBot.getInstance().isAvailable() }

    // actionPerformed is called directly here, with no update call first.
    ActionManager.getInstance().getAction("SuggestCommitMessageAction")!!.actionPerformed(event(panel))

    // The same double wait as in the first test, so the reply is complete before it is read.
    waitFor { panel.commitMessageUi.text.isNotEmpty() && project.getUserData(SuggestCommitMessageAction.KEY) == null }
    val message = panel.commitMessageUi.text
    // An untracked file is an added one; a binary file gets Git's header and its blob ids, before and after.
    assertTrue(message.contains("--- /DEV/NULL\n+++ B/NOTES.MD\n@@ ") && message.contains("\n+# NOTES\n"), message)
    // The binary change appears as a "diff --git" header followed by an index line of old..new
    // ids, matched against the ids read from git above.
    assertTrue(message.contains("DIFF --GIT A/LOGO.BIN B/LOGO.BIN\nINDEX ${before.uppercase()}..${after.uppercase()}"), message)
    // Both the old and the new content of secret.txt contain "token", so its absence shows the
    // excluded file was left out of the diff entirely.
    assertFalse(message.contains("TOKEN"), message)

    // With only excluded files selected, the model is not asked and the message stays.
    Files.writeString(folder.resolve(".aiexclude"), "*\n")
    // With "*", every changed file is excluded, and the draft set here has to survive.
    panel.commitMessageUi.text = "draft"
    // Asserted right after the call with no wait: the action stops before any request, keeps the
    // text and posts a notification to the project.
    ActionManager.getInstance().getAction("SuggestCommitMessageAction")!!.actionPerformed(event(panel))
    assertEquals("draft", panel.commitMessageUi.text)
    assertTrue(NotificationsManager.getNotificationsManager().getNotificationsOfType(Notification::class.java, project)
      .any { it.content == "All selected files are excluded by .aiexclude files." })
    ProjectManager.getInstance().closeProject(project)
  }

  /**
   * Runs each disabling case against one panel, flipping one condition at a time and restoring it
   * before the next.
   */
  @Test
  fun `the action is offered only with the flag, in the commit window, with changes, shared context and no amend`() {
    val folder = repository()
    val project = ProjectManager.getInstance().loadAndOpenProject(folder.toString())!!
    val panel = CommitWorkflowPanel(project)
    val action = ActionManager.getInstance().getAction("SuggestCommitMessageAction")!!
    // Set after the project opens but before StudioBot is awaited; the NeverShare step at the end
    // sets it back.
    StudioBotAppSettings.getInstance().contextSharingMode = ContextSharingMode.AlwaysShare
    waitFor { StudioBot.getInstance().isAvailable() }
    // Updates the action on an event (by default one from the commit panel) and returns its
    // presentation, so enabled, visible and description can be read.
    fun update(e: AnActionEvent = event(panel)) = e.also { action.update(it) }.presentation

    // Nothing changed.
    assertFalse(update().isEnabled)
    // A fresh repository has no uncommitted changes, so the action is disabled and gives this
    // reason.
    assertEquals("Needs at least one changed file selected", update().description)
    // Editing a committed file makes one change, but the panel only sees it after refresh.
    Files.writeString(folder.resolve("src/Counter.kt"), "class Counter {\n  var count = 2\n}\n")
    panel.refresh()
    assertTrue(update().isEnabled)
    // Outside the commit window (no commit workflow in the data), and without the flag, it is not shown.
    assertFalse(update(AnActionEvent.createFromDataContext("MainMenu", null) { if (it == "project") project else null }).isVisible)
    // With the flag property cleared, the action hides even inside the commit panel; finally sets
    // the flag back for the other tests.
    System.clearProperty(flag)
    try {
      assertFalse(update().isVisible)
    }
    finally {
      System.setProperty(flag, "true")
    }
    // Amend mode disables the action and gives its own description.
    panel.isAmendCommitMode = true
    assertFalse(update().isEnabled)
    assertEquals("Does not support amend", update().description)
    panel.isAmendCommitMode = false
    // NeverShare disables the action; AlwaysShare is then set again so the setting does not carry
    // into later tests.
    StudioBotAppSettings.getInstance().contextSharingMode = ContextSharingMode.NeverShare
    assertFalse(update().isEnabled)
    assertEquals("Requires Gemini context to be enabled", update().description)
    StudioBotAppSettings.getInstance().contextSharingMode = ContextSharingMode.AlwaysShare
    ProjectManager.getInstance().closeProject(project)
  }

  /**
   * Seven commits, "Count to 2" through "Count to 8", each with a Change-Id trailer, go on top of
   * the initial commit. The newest six are 8 down to 3, so "Count to 2" and the initial commit
   * fall outside.
   */
  @Test
  fun `the log gives the six newest commit messages as samples, without their Change-Id lines`() {
    val folder = repository()
    for (i in 2..8) {
      Files.writeString(folder.resolve("src/Counter.kt"), "class Counter {\n  var count = $i\n}\n")
      // -a stages the edited tracked file; each message is a subject line, a blank line and a
      // Change-Id line.
      git(folder, "commit", "-qam", "Count to $i\n\nChange-Id: I0123456789abcdef$i")
    }
    val project = ProjectManager.getInstance().loadAndOpenProject(folder.toString())!!
    // The project's VCS log data; !! fails the test if the log has none.
    val data = VcsProjectLog.getInstance(project).dataManager!!
    val collector = CommitMessageCollector(data.commitDetailsGetter)

    // The collector is fed the stored commits and gathers their messages.
    data.storage.iterateCommits(collector)

    // Newest first and subject only: the blank line and the Change-Id line are gone from every
    // message.
    assertEquals((8 downTo 3).map { "Count to $it" }, collector.messages)
    ProjectManager.getInstance().closeProject(project)
  }

  /**
   * Chunks arrive split across writes ("Subsystem: x" then "y\n"), so filtering has to follow
   * whole lines. Traced: the header is kept, "IDEA additional info:" through "Subsystem: xy" is
   * dropped, "+b" is kept, the no-newline marker chunk leaves only its leading line break, "<+>z"
   * and its line end are dropped, and " c\n" is kept.
   */
  @Test
  fun `the patch writer drops the IDE's additional info and the missing newline marker`() {
    val writer = FilteringPatchWriter()
    listOf("--- a/A.kt\n", "IDEA additional info:", "\n", "Subsystem: x", "y\n", "+b", "\n\\ No newline at end of file\n", "<+>z", "\n", " c\n")
      .forEach(writer::write)
    assertEquals("--- a/A.kt\n+b\n c\n", writer.toString())
  }

  /** A Git repository with two committed Kotlin files. */
  private fun repository(): Path {
    // Each call makes a new temporary folder, so no two tests share a repository.
    val folder = Files.createTempDirectory("repo")
    Files.createDirectories(folder.resolve("src"))
    Files.writeString(folder.resolve("src/Greeter.kt"), "class Greeter {\n  fun greet() = \"Hi\"\n}\n")
    Files.writeString(folder.resolve("src/Counter.kt"), "class Counter {\n  var count = 0\n}\n")
    // logo.bin and secret.txt are committed too, so that later edits show up as changes to a
    // binary file and to an excluded file.
    Files.write(folder.resolve("logo.bin"), byteArrayOf(1, 0, 2))
    Files.writeString(folder.resolve("secret.txt"), "token=1\n")
    // Identity is set per repository because git commit fails without a user name and email; -q
    // keeps the output short.
    git(folder, "init", "-q")
    git(folder, "config", "user.name", "Test")
    git(folder, "config", "user.email", "test@example.com")
    git(folder, "add", "-A")
    git(folder, "commit", "-qm", "Add greeter and counter")
    return folder
  }

  /**
   * Runs git in the folder and returns its combined output, failing with that output on a non-zero
   * exit.
   */
  private fun git(folder: Path, vararg args: String): String {
    // stderr is merged into stdout so that a failure's message ends up in the check's text.
    val process = ProcessBuilder("git", *args).directory(folder.toFile()).redirectErrorStream(true).start()
    // All output is read before waitFor, so a process that fills its pipe cannot block waiting for
    // a reader.
    val output = process.inputStream.bufferedReader().readText()
    check(process.waitFor() == 0) { "git ${args.toList()}: $output" }
    return output
  }

  /**
   * Each call builds a new event from the data context of the commit message component, under the
   * "CommitMessage" place, so the action sees the commit workflow and the project as it would from
   * the toolbar.
   */
  private fun event(panel: CommitWorkflowPanel) =
    AnActionEvent.createFromDataContext("CommitMessage", null, DataManager.getInstance().getDataContext(panel.commitMessageUi))

  /**
   * Polls every 20 ms until the condition holds, and fails with "timed out" once 30 seconds pass
   * with the condition still false.
   */
  private fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 30_000
    while (!condition()) {
      check(System.currentTimeMillis() < end) { "timed out" }
      Thread.sleep(20)
    }
  }
}
