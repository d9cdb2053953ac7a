/*
 * Runs whole chat turns through the BotModel service against a local ModelServer, and checks what
 * ends up in the session and in the conversation flow. Each test calls chatWithLocalModel first.
 * It gives the IDE fresh config and system folders, saves a LOCAL provider for the server's port,
 * waits for an active model provider, selects the server's model in ChatModelPicker, and only then
 * opens a project. Turns are then posted with converseAndPersist into a SessionManagerImpl session
 * and a replaying shared flow, and answers() groups the persisted entries by conversationId.
 */
package com.android.studio.ml.bot

import com.android.studio.ml.ActiveModelProvider
import com.android.studio.ml.Authenticator
import com.android.studio.ml.ModelError
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.SmlConversation
import com.android.studio.ml.bot.configuration.ContextSharingMode
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.bot.history.SessionManagerImpl
import com.android.studio.ml.templates.modelproviders.data.ModelDataStateManager
import com.android.studio.ml.templates.modelproviders.data.ProviderData
import com.android.studio.ml.templates.modelproviders.data.ProviderDetails
import com.android.studio.ml.templates.modelproviders.data.ProviderType
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import java.nio.file.Files
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.runBlocking
import modelserver.ModelServer
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test

/** The chat's turns through the registered [BotModel], answered by the local model stand-in. */
class BotModelTest {
  /**
   * This is a var so that a test can replace the server with a slower one; stop closes whichever
   * server is current.
   */
  private var server = ModelServer(port = 0, chunkDelayMillis = 0)
  /**
   * With SupervisorJob, a failing child coroutine does not cancel its siblings. The scope is
   * cancelled after every test.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

  @AfterEach
  fun stop() {
    server.close()
    // Cancelling the scope stops the coroutines that the sessions and tests launched in it.
    scope.cancel()
  }

  private fun chatWithLocalModel(): Project {
    System.setProperty("idea.config.path", Files.createTempDirectory("config").toString())
    System.setProperty("idea.system.path", Files.createTempDirectory("system").toString())
    ModelDataStateManager.saveState(
      listOf(ProviderDetails("Local stand-in", ProviderType.LOCAL, providerData = ProviderData.LocalProviderData(server.port.toString())))
    )
    val end = System.currentTimeMillis() + 30_000
    // The active provider appears asynchronously after the save, so the loop polls every 20 ms and
    // gives up after 30 s.
    while (ActiveModelProvider.getInstance().currentOrNull() == null) {
      check(System.currentTimeMillis() < end) { "no active model provider" }
      Thread.sleep(20)
    }
    val picker = ChatModelPicker.getInstance()
    // single needs exactly one offered id ending in the server's model id; zero or several matches
    // fail.
    runBlocking { picker.setChatModel(picker.availableModelIds().single { it.id.endsWith(ModelServer.MODEL_ID) }) }
    // The project is opened only after the chat model has been chosen.
    return ProjectManager.getInstance().loadAndOpenProject(Files.createTempDirectory("project").toString())!!
  }

  /** Each turn's answer: the text of its parts, up to its end. */
  private fun answers(conversation: List<SmlConversation>): List<String> =
    conversation.filterIsInstance<SmlConversation.Request>().map { request ->
      val turn = conversation.filter { it.conversationId == request.conversationId }
      // Every turn has to end with EndOfMessage. On failure, the assertion message prints the
      // whole turn.
      assertIs<SmlConversation.EndOfMessage>(turn.last(), turn.toString())
      // Only text chunks make up the answer; code and error chunks are left out.
      turn.filterIsInstance<SmlConversation.TextChunk>().joinToString("") { it.text }
    }

  @Test
  fun `two queries in a row, both answers stream in and the second request carries the first exchange`() = runBlocking<Unit> {
    val project = chatWithLocalModel()
    // The session is created with the logged-out user, in Chat mode, with "hello" as its first
    // query.
    val session = SessionManagerImpl(project, scope).createSession(Authenticator.AuthState.LoggedOut.toSessionUser(), ResponseMode.Chat, "hello")!!
    // A replay buffer of 1000 keeps every emitted entry, so replayCache can be compared with the
    // session afterwards.
    val conversation = MutableSharedFlow<SmlConversation>(replay = 1000)
    val provider = ActiveModelProvider.getInstance().currentOrNull()!!

    // converseAndPersist suspends until its turn is done, so the second query starts only after
    // the first answer has been persisted.
    for (query in listOf("hello", "and again")) {
      service<BotModel>().converseAndPersist(
        query, project, null, provider, conversationFlow = conversation, session = session, responseMode = ResponseMode.Chat,
      )
    }

    // The destructuring needs at least two requests in the session.
    val (first, second) = answers(session.entries.value)
    // The groups capture the total message count and the user's message count.
    val counts = Regex("""\((\d+) messages received, (\d+) of them from you\.\)""")
    assertTrue(first.startsWith("You said: \"HELLO\""), first)
    assertTrue(second.startsWith("You said: \"AND AGAIN\""), second)
    val (firstAll, firstUser) = counts.find(first)!!.destructured
    val (secondAll, secondUser) = counts.find(second)!!.destructured
    // The second request holds the first query and its answer before the new query.
    assertEquals(firstAll.toInt() + 2, secondAll.toInt())
    // The user counts are 1 and then 2, because the second request carries "hello" as well as "and
    // again".
    assertEquals(listOf(1, 2), listOf(firstUser.toInt(), secondUser.toInt()))
    // What the timeline is handed is what the session keeps.
    assertEquals(session.entries.value, conversation.replayCache)
  }

  @Test
  fun `a stopped answer keeps what arrived and ends with the stopped notice`() = runBlocking<Unit> {
    // The default server is closed before it is replaced, so only the slow server remains
    // reachable.
    server.close()
    // A 200 ms delay between chunks leaves time to cancel the turn in the middle of an answer.
    server = ModelServer(port = 0, chunkDelayMillis = 200)
    val project = chatWithLocalModel()
    val session = SessionManagerImpl(project, scope).createSession(Authenticator.AuthState.LoggedOut.toSessionUser(), ResponseMode.Chat, "hello")!!
    val conversation = MutableSharedFlow<SmlConversation>(replay = 1000)

    // The turn runs in the test's scope so it can be cancelled while runBlocking keeps waiting.
    val turn = scope.launch {
      service<BotModel>().converseAndPersist(
        "hello", project, null, ActiveModelProvider.getInstance().currentOrNull()!!,
        conversationFlow = conversation, session = session, responseMode = ResponseMode.Chat,
      )
    }
    // This suspends until the first text chunk is emitted. Thanks to the replay buffer, a chunk
    // emitted before collection starts is still seen.
    conversation.first { it is SmlConversation.TextChunk }
    // cancelAndJoin waits until the cancelled turn has finished writing its final entries.
    turn.cancelAndJoin()

    val entries = session.entries.value
    assertTrue(entries.any { it is SmlConversation.TextChunk }, entries.toString())
    // A stopped turn ends with a Warning error chunk followed by EndOfMessage, so the error is the
    // second-to-last entry.
    val stopped = assertIs<SmlConversation.ErrorChunk>(entries[entries.size - 2])
    assertIs<ModelError.Warning>(stopped.error)
    assertIs<SmlConversation.EndOfMessage>(entries.last())
  }

  @Test
  fun `agent mode without context sharing ends the turn with its error, and with it the agent answers`() = runBlocking<Unit> {
    val project = chatWithLocalModel()
    val session = SessionManagerImpl(project, scope).createSession(Authenticator.AuthState.LoggedOut.toSessionUser(), ResponseMode.Agent, "hello")!!
    val conversation = MutableSharedFlow<SmlConversation>(replay = 1000)
    // This local helper posts every query in Agent mode into the same session and flow.
    suspend fun ask(query: String) = service<BotModel>().converseAndPersist(
      query, project, null, ActiveModelProvider.getInstance().currentOrNull()!!,
      conversationFlow = conversation, session = session, responseMode = ResponseMode.Agent,
    )

    val settings = StudioBotAppSettings.getInstance()
    // The application-wide setting is saved here so that finally can restore it.
    val sharing = settings.contextSharingMode
    try {
      settings.contextSharingMode = ContextSharingMode.NeverShare
      ask("hello")
      // single also checks that the refused turn produced exactly one error chunk.
      val refused = session.entries.value.filterIsInstance<SmlConversation.ErrorChunk>().single()
      assertEquals(SmlBundle.message("sml.studiobot.agentmode.requires.context.title"), refused.error.title)

      settings.contextSharingMode = ContextSharingMode.AlwaysShare
      ask("and now")
      // The second query, asked in the same session once sharing is on, is answered by the model.
      assertTrue(answers(session.entries.value).last().startsWith("You said: \"AND NOW\""), session.entries.value.toString())
    } finally {
      settings.contextSharingMode = sharing
    }
  }

  @Test
  fun `a model that cannot be reached ends the turn with an error under the query`() = runBlocking<Unit> {
    val project = chatWithLocalModel()
    // The server is closed only after chatWithLocalModel has selected its model, so the model is
    // configured but cannot be reached.
    server.close()
    val session = SessionManagerImpl(project, scope).createSession(Authenticator.AuthState.LoggedOut.toSessionUser(), ResponseMode.Chat, "hello")!!
    val conversation = MutableSharedFlow<SmlConversation>(replay = 1000)

    service<BotModel>().converseAndPersist(
      "hello", project, null, ActiveModelProvider.getInstance().currentOrNull()!!,
      conversationFlow = conversation, session = session, responseMode = ResponseMode.Chat,
    )

    // The replay cache holds every entry emitted for this single turn, in order.
    val turn = conversation.replayCache
    assertIs<SmlConversation.Request>(turn.first())
    assertTrue(turn.any { it is SmlConversation.ErrorChunk }, turn.toString())
    assertIs<SmlConversation.EndOfMessage>(turn.last())
  }
}
