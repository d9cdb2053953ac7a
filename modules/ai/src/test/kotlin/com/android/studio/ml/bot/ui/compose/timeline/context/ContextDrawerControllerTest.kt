package com.android.studio.ml.bot.ui.compose.timeline.context

import com.android.studio.ml.Authenticator
import com.android.studio.ml.bot.ResponseMode
import com.android.studio.ml.bot.history.SessionManager
import com.android.studio.ml.bot.history.SessionManagerImpl
import com.android.studio.ml.bot.ui.compose.timeline.Attachment
import com.android.studio.ml.bot.ui.compose.timeline.ComposeChatTimelineController
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.util.Disposer
import java.nio.file.Files
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.jupiter.api.Test

/** The chat's context drawer and the chat sessions it belongs to. */
class ContextDrawerControllerTest {
  @Test
  fun `the drawer keeps the user's project files per session and refuses a file outside the project`() {
    System.setProperty("idea.system.path", Files.createTempDirectory("system").toString())
    val folder = Files.createTempDirectory("project")
    Files.writeString(folder.resolve("A.kt"), "class A\n")
    val elsewhere = Files.createTempFile("outside", ".kt")
    val project = ProjectManager.getInstance().loadAndOpenProject(folder.toString())!!
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    val manager = SessionManagerImpl(project, scope)
    // A session's id is the millisecond it was made in: the project's own chat controller makes its first session as the
    // project opens, and each session here is made in a millisecond of its own.
    waitFor { ComposeChatTimelineController.getInstance(project).currentSessionInfo.value != null }
    val first = manager.createSession(SessionManager.User.Guest, ResponseMode.Chat, "first")!!.sessionInfo
    val madeAt = System.currentTimeMillis()
    waitFor { System.currentTimeMillis() > madeAt }
    val second = manager.createSession(SessionManager.User.Guest, ResponseMode.Chat, "second")!!.sessionInfo
    val currentSession = MutableStateFlow(first)
    val controller = ContextDrawerController(project, scope, currentSession)

    val inside = Attachment.TextFile(folder.resolve("A.kt"), true, "A.kt")
    controller.addUserAttachments(listOf(inside, Attachment.TextFile(elsewhere, true, elsewhere.toString())))
    assertEquals(listOf(inside), controller.state.userAttachments)

    currentSession.value = second
    waitFor { controller.state.userAttachments!!.isEmpty() }
    currentSession.value = first
    waitFor { controller.state.userAttachments == listOf(inside) }

    // A deleted session is no longer offered, and its stored history is gone.
    manager.deleteSession(SessionManager.User.Guest, second)
    val left = manager.availableSessions(Authenticator.AuthState.LOCAL_USER, ResponseMode.Chat)
    // (Beside the project's own chat controller's session.)
    assertEquals(listOf("first"), left.map { it.title }.filter { it == "first" || it == "second" })
    // (The guest's own file: a session the chat controller makes for the signed-in user may bear the same id.)
    assertNull(manager.getSession(SessionManager.User.Guest, second))

    Disposer.dispose(controller)
    scope.cancel()
    ProjectManager.getInstance().closeProject(project)
  }

  private fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 30_000
    while (!condition()) {
      check(System.currentTimeMillis() < end) { "timed out" }
      Thread.sleep(20)
    }
  }
}
