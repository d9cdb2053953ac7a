/*
 * Runs every suggestion-session command through one unbounded channel that a single coroutine
 * drains, so only that coroutine creates, accepts, undoes or cancels the current
 * SuggestionSession. The public methods only enqueue an action and return at once, and actions
 * take effect in the order they were sent. The loop writes isSessionActive and activeSessionEditor
 * so other threads can read the session state without touching the session. Disposing the manager
 * closes the channel, which ends the loop, and Disposer disposes any sessions still registered
 * under it.
 */
package com.google.tools.intellij.aiplugin.completion

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.EDT
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.Disposer
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.annotations.TestOnly

@Service
class SuggestionManager @TestOnly constructor(private val cs: CoroutineScope, private val dispatcher: CoroutineDispatcher) : Disposable {
  // Whether there is currently a suggestion session active
  val isSessionActive = AtomicBoolean(false)

  // If there is a suggestion currently being processed, this is the editor the suggestion will be
  // applied to
  val activeSessionEditor = AtomicReference<Editor?>(null)

  /**
   * With unlimited capacity trySend never fails for lack of space; after dispose closes the
   * channel, trySend fails and the action is dropped without an exception.
   */
  private val actionChannel = Channel<ManagerAction>(Channel.UNLIMITED)

  private sealed class ManagerAction {
    object AcceptSuggestion : ManagerAction()
    object CancelSession : ManagerAction()
    data class NewSession(val diff: String, val editor: Editor) : ManagerAction()
    // Undo and redo carry the session that produced them, so entries left behind by a replaced
    // session can be told apart.
    data class RedoSuggestion(val session: SuggestionSession) : ManagerAction()
    data class UndoSuggestion(val session: SuggestionSession) : ManagerAction()
  }

  constructor(cs: CoroutineScope) : this(cs, Dispatchers.Default)

  init {
    cs.launch(dispatcher) {
      // Read and written only inside this coroutine, so it needs no synchronization.
      var currentSession: SuggestionSession? = null
      for (action in actionChannel) {
        when (action) {
          is ManagerAction.NewSession -> {
            // Cancel any session that might be ongoing
            currentSession?.let { cancelSession(it) }
            currentSession = createNewSession(action.diff, action.editor)
          }
          is ManagerAction.CancelSession -> {
            currentSession?.let { cancelSession(it) }
            currentSession = null
          }
          is ManagerAction.AcceptSuggestion -> {
            currentSession?.acceptSuggestion()
          }
          is ManagerAction.UndoSuggestion -> {
            // Actions for any session other than the current one are ignored.
            if (action.session == currentSession) {
              currentSession.undoSuggestion()
            }
          }
          is ManagerAction.RedoSuggestion -> {
            if (action.session == currentSession) {
              // This enqueues a new AcceptSuggestion rather than accepting directly, so it runs
              // after any actions already waiting in the channel.
              acceptSuggestion()
            }
          }
        }
      }
    }
  }

  fun newSessionFromDiff(diff: String, editor: Editor) {
    actionChannel.trySend(ManagerAction.NewSession(diff, editor))
  }

  fun cancelSession() {
    actionChannel.trySend(ManagerAction.CancelSession)
  }

  fun acceptSuggestion() {
    actionChannel.trySend(ManagerAction.AcceptSuggestion)
  }

  fun redoSuggestion(session: SuggestionSession) {
    actionChannel.trySend(ManagerAction.RedoSuggestion(session))
  }

  fun undoSuggestion(session: SuggestionSession) {
    actionChannel.trySend(ManagerAction.UndoSuggestion(session))
  }

  private fun createNewSession(diff: String, editor: Editor): SuggestionSession {
    val newSession = SuggestionSession(diff, editor, cs, dispatcher)
    // Automatically dispose session whenever the manager gets disposed
    Disposer.register(this@SuggestionManager, newSession)

    isSessionActive.set(true)
    activeSessionEditor.set(editor)
    return newSession
  }

  private suspend fun cancelSession(session: SuggestionSession) {
    // Avoids canceling a session a second time if it already canceled itself.
    if (!session.isCanceled.get()) {
      session.cancelSession()
    }
    // Disposal is switched onto the EDT, and the flags are cleared only after it finishes.
    withContext(Dispatchers.EDT) { Disposer.dispose(session) }
    isSessionActive.set(false)
    activeSessionEditor.set(null)
  }

  override fun dispose() {
    // Actions already queued are still received before the for loop ends.
    actionChannel.close()
  }

  companion object {
    fun getInstance(): SuggestionManager {
      return service<SuggestionManager>()
    }
  }
}
