package com.android.studio.ml.suggestion.session

import com.android.studio.ml.suggestion.controls.EditorSuggestionControl
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.Disposer
import java.util.Queue
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * An implementation of [SuggestionControlSession] that requires [EditorSuggestionControl]s to be
 * activated in a certain order.
 *
 * As soon as the controls are instantiated, a listener is registered on the top one on the
 * queue, then as soon as the control is activated, and once it is either accepted or rejected,
 * the control is removed from the queue and disposed, and the new first control is activated.
 *
 * @constructor Instantiates a suggestion session by holding a queue of [controls]. Once the
 * session is disposed, the controls are automatically disposed as well.
 * @param editor Editor in which the controls will be shown, and attached as a related object to.
 * @param controls An ordered list of controls. The control at first index will be activated first.
 * @param showInactiveControls Determines whether all inactive controls should be shown by default,
 * or be toggled on when the previous control is accepted or rejected.
 * @param continueAfterRejection Determines whether rejection of a certain control should terminate
 * the entire session, or simply advance to another.
 */
class OrderedSuggestionControlSession(
  private val editor: Editor,
  controls: List<EditorSuggestionControl>,
  private val showInactiveControls: Boolean = false,
  private val continueAfterRejection: Boolean = false
) : SuggestionControlSession {
  /**
   * Copied into a queue so the caller's list is never mutated. The head is always the active
   * control: with three controls, two accepts leave only the third queued.
   */
  private val controls: Queue<EditorSuggestionControl> = ConcurrentLinkedQueue(controls)
  /**
   * Must be initialized before init calls setUpHead, because property initializers and init blocks
   * run in declaration order.
   */
  private val listener = AdvancementListener()

  init {
    require(controls.isNotEmpty()) { "Cannot create single-use session with no controls. " }
    setUpHead()
    if (showInactiveControls) {
      // Here controls is the constructor list. setUpHead skips show() in this mode, so each
      // control is shown exactly once.
      controls.forEach { it.show() }
    }
  }

  private fun setUpHead() {
    // An empty queue means every control has been acted on, so the session disposes itself.
    val nextControl = controls.peek()
    if (nextControl != null) {
      nextControl.addListener(listener, this)
      nextControl.activate()
      if (!showInactiveControls) {
        nextControl.show()
      }
    } else {
      Disposer.dispose(this)
    }
  }

  /**
   * Allows to track progress of the current suggestion, including items already accepted.
   *
   * @return The current active control. Note that if the entire suggestion has been completed,
   * the session will be disposed.
   */
  override fun getActiveControl(): EditorSuggestionControl? = controls.peek()

  override fun dispose() {
    controls.forEach { Disposer.dispose(it) }
    controls.clear()
  }

  /**
   * A listener designed to advance the suggestion to next steps in the suggestion, and ultimately
   * to terminate and clean up once the entire suggested snippet has been either fully accepted or
   * rejected.
   */
  private inner class AdvancementListener : EditorSuggestionControl.Listener {
    private fun advance() {
      // Removes the acted-on control before the next head is set up. If poll returns null because
      // the session was already cleared, nothing is disposed.
      controls.poll().also { Disposer.dispose(it ?: return@also) }
      setUpHead()
    }

    override fun onAccept() {
      advance()
    }

    override fun onReject() {
      if (continueAfterRejection) {
        advance()
      } else {
        // Without continueAfterRejection, one rejection disposes the session, which also disposes
        // every control still queued.
        Disposer.dispose(this@OrderedSuggestionControlSession)
      }
    }
  }
}
