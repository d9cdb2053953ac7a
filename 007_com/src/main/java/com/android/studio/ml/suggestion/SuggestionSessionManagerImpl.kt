package com.android.studio.ml.suggestion

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.util.concurrency.annotations.RequiresEdt
import java.util.concurrent.atomic.AtomicReference

/**
 * Implementation of [SuggestionSessionManager].
 */
internal class SuggestionSessionManagerImpl(
  private val project: Project,
  private val editor: Editor)
: SuggestionSessionManager, Disposable.Default {

  /**
   * Most recently created code editor suggestion session. The session may be auto-closed on the
   * deletion of the final suggestion.
   *
   * Interaction with it from [replaceSession] must be done from the EDT.
   */
  private val currentSession = AtomicReference<SuggestionSession>(null)

  @RequiresEdt
  override fun createNewSuggestionSession(): SuggestionSession {
    return SuggestionSessionFactory.getInstance(project)
      .create(editor)
      .let(::replaceSession)
  }

  override fun getCurrentSession(): SuggestionSession? {
    // Returns null once the current session has closed itself after its last suggestion.
    return currentSession.get()
  }

  @RequiresEdt
  private fun replaceSession(newSession: SuggestionSession): SuggestionSession {
    // If there is an existing session, replace it with the new session.
    currentSession.get()?.apply {
      // The old session is cancelled and disposed before the new one is stored. Disposing an
      // already disposed object does nothing.
      cancel()
      Disposer.dispose(this)
    }
    currentSession.set(newSession)
    // The manager owns the session, so the session is disposed with the manager and therefore with
    // the editor.
    Disposer.register(this, newSession)
    // If/when the session is canceled, clear the current session if it hasn't been replaced.
    Disposer.register(newSession) { currentSession.compareAndSet(newSession, null) }
    return newSession
  }
}
