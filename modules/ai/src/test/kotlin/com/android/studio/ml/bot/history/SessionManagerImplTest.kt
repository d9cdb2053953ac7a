/*
 * Checks that chat history is persisted. The first test writes entries through one
 * SessionManagerImpl with its own coroutine scope, polls the project's history directory until
 * some file reads back as the same entries, then cancels the scope and closes the project. It then
 * reopens the project with a new scope and manager and reads the session's title and entries back.
 * The second test serializes an answer that was cut off and expects reading it back to close the
 * answer with an EndOfMessage.
 */
package com.android.studio.ml.bot.history

import com.android.studio.ml.Authenticator
import com.android.studio.ml.ModelError
import com.android.studio.ml.SmlConversation
import com.android.studio.ml.SmlMetadata
import com.android.studio.ml.bot.ResponseMode
import com.intellij.openapi.project.ProjectManager
import java.nio.file.Files
import kotlin.test.assertEquals
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.junit.jupiter.api.Test

class SessionManagerImplTest {
  /**
   * The same logged-out user is used for both runs, so the reopened manager lists sessions stored
   * for that user.
   */
  private val user = Authenticator.AuthState.LoggedOut.toSessionUser()

  @Test
  fun `a chat session is listed and read back after the program starts again`() {
    System.setProperty("idea.system.path", Files.createTempDirectory("system").toString())
    System.setProperty("idea.config.path", Files.createTempDirectory("config").toString())
    val folder = Files.createTempDirectory("project")
    // Two exchanges: a finished answer, then a network error, each closed by its own end of
    // message under its own conversation id.
    val exchange = listOf(
      SmlConversation.Request("how are you", conversationId = "c1"),
      SmlConversation.TextChunk("You said: \"HOW ARE YOU\"", "c1", SmlMetadata.NONE),
      SmlConversation.EndOfMessage("c1", SmlMetadata.NONE),
      SmlConversation.Request("and now?", conversationId = "c2"),
      SmlConversation.ErrorChunk("c2", ModelError.Network("Offline", "no route"), SmlMetadata.NONE),
      SmlConversation.EndOfMessage("c2", SmlMetadata.NONE),
    )

    // The manager's scope for the first run; it is cancelled before the project closes so no work
    // from the first run continues.
    val firstRun = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    val project = ProjectManager.getInstance().loadAndOpenProject(folder.toString())!!
    // The session is created with "how are you" as its title; !! fails the test if no session was
    // created.
    val session = SessionManagerImpl(project, firstRun).createSession(user, ResponseMode.Chat, "how are you")!!
    exchange.forEach(session::addEntry)
    // The session's file, among any others the project's services keep there.
    waitFor { Files.walk(project.dataPath()).use { files -> files.filter(Files::isRegularFile).anyMatch { runCatching { readBack(it) }.getOrNull() == exchange } } }
    firstRun.cancel()
    ProjectManager.getInstance().closeProject(project)

    // Started again: the session is offered in the recent chats under its saved title (the project's stored state), with its conversation.
    val secondRun = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    val reopened = ProjectManager.getInstance().loadAndOpenProject(folder.toString())!!
    val manager = SessionManagerImpl(reopened, secondRun)
    val sessions = manager.availableSessions(user, ResponseMode.Chat)
    assertEquals(listOf("how are you"), sessions.map { it.title })
    // A chat session is not listed under Agent mode.
    assertEquals(emptyList(), manager.availableSessions(user, ResponseMode.Agent))
    // The whole exchange, error chunk included, reads back equal to what was written.
    assertEquals(exchange, manager.getSession(user, sessions.single())!!.getEntries().value)
    secondRun.cancel()
  }

  @Test
  fun `an answer saved before it ended is closed with an end of message`() {
    val file = Files.createTempFile("history", ".bin")
    // A request followed by a partial text chunk, with no end of message.
    val cut = listOf(SmlConversation.Request("hi", conversationId = "c1"), SmlConversation.TextChunk("Hel", "c1", SmlMetadata.NONE))
    Files.newOutputStream(file).buffered().use { serializeConversations(cut, it) }
    // Reading back appends an EndOfMessage with the cut-off answer's conversation id, c1.
    assertEquals(cut + SmlConversation.EndOfMessage("c1", SmlMetadata.NONE), readBack(file))
  }

  private fun com.intellij.openapi.project.Project.dataPath() =
    com.intellij.openapi.project.ProjectUtil.getProjectDataPath(this, SessionManagerImpl.HISTORY_STORAGE_ROOT_DIR)

  /**
   * The second argument to deserializeConversations is passed as null.
   */
  private fun readBack(file: java.nio.file.Path) = Files.newInputStream(file).buffered().use { deserializeConversations(it, null) }

  /**
   * Polls every 20 ms for up to 60 s; runCatching turns an exception from the condition into
   * false, so it is retried.
   */
  private fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 60_000
    while (!runCatching(condition).getOrDefault(false)) {
      check(System.currentTimeMillis() < end) { "timed out" }
      Thread.sleep(20)
    }
  }
}
