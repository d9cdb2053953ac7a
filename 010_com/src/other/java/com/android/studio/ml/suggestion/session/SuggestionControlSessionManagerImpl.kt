/*
 * Keeps at most one suggestion session per manager, building an ordered or unordered session from
 * the config and disposing the session it replaces. startSingleUseSession builds the session and
 * passes it to replaceSession, which swaps the atomic reference, disposes the old session and ties
 * the new one's lifetime to the manager. Disposal hooks clear the reference only if it still holds
 * that same session.
 */
package com.android.studio.ml.suggestion.session

import com.android.studio.ml.suggestion.controls.EditorSuggestionControl
import com.android.studio.ml.suggestion.session.SuggestionControlSession.SingleUseSessionConfig
import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.Disposer
import com.intellij.util.concurrency.annotations.RequiresEdt
import java.util.concurrent.atomic.AtomicReference

internal class SuggestionControlSessionManagerImpl(private val editor: Editor) :
    SuggestionControlSessionManager,
    Disposable.Default {
  /**
   * Holds the live session, or null after it is disposed.
   */
  private val currentSessionRef = AtomicReference<SuggestionControlSession?>()

  @RequiresEdt
  override fun startSingleUseSession(
    controls: List<EditorSuggestionControl>,
    config: SingleUseSessionConfig
  ): SuggestionControlSession {
    val newSession: SuggestionControlSession = when (config) {
      SingleUseSessionConfig.NEXT_EDIT_PREDICTION -> {
        OrderedSuggestionControlSession(
            editor,
            controls,
            config.showInactiveControls,
            config.continueAfterRejection)
      }
      SingleUseSessionConfig.AGENT_INLINE_DIFFS -> {
        // Unordered sessions take no showInactiveControls flag.
        UnorderedSuggestionControlSession(editor, controls, config.continueAfterRejection)
      }
    }
    // Once the session is disposed, set the reference to null.
    Disposer.register(newSession) { currentSessionRef.compareAndSet(newSession, null) }
    return replaceSession(newSession)
  }

  override fun getCurrentSession(): SuggestionControlSession? = currentSessionRef.get()

  /**
   * Sets the new session over an existing session, and the prior session will be disposed
   * in the process.
   */
  @RequiresEdt
  private fun replaceSession(newSession: SuggestionControlSession): SuggestionControlSession {
    // Swapping before disposing the old session makes that session's compareAndSet hook fail, so
    // the new session stays current.
    val existingSession = currentSessionRef.getAndSet(newSession)
    if (existingSession != null) {
      Disposer.dispose(existingSession)
    }
    // Disposing the manager, which happens with its editor, also disposes the session.
    Disposer.register(this, newSession)
    // Reset session reference on disposal.
    Disposer.register(newSession) { currentSessionRef.compareAndSet(newSession, null) }
    return newSession
  }
}
