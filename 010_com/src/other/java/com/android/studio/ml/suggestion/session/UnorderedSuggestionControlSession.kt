package com.android.studio.ml.suggestion.session

import com.android.studio.ml.suggestion.controls.EditorSuggestionControl
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.Disposer
import java.util.concurrent.ConcurrentHashMap

/**
 * A single-use suggestion session that does not restrict the order in which suggestions can be
 * acted upon.
 *
 * This is intended for use cases where there is no inherent step to the suggestion session, and
 * instead it is simply a container for editor controls that are all active at the same time but
 * the user does not have to place focus in a linear fashion.
 *
 * Most of the implementation details carry over from [OrderedSuggestionControlSession].
 *
 * @param editor The editor on which the session controls should be shown on.
 * @param controls Controls to be shown by default at initialization.
 * @param continueAfterRejection Determines whether since the beginning of the session,
 * rejection should terminate the session entirely, or whether the session should continue
 * as normal.
 */
class UnorderedSuggestionControlSession(
  editor: Editor,
  controls: List<EditorSuggestionControl>,
  private val continueAfterRejection: Boolean = true
) : SuggestionControlSession {

  /**
   * A concurrent set, because each control's disposal callback removes it from this set while
   * dispose() may still be iterating over it.
   */
  private val controls = ConcurrentHashMap.newKeySet<EditorSuggestionControl>(controls.size).apply {
    addAll(controls)
  }

  init {
    require(controls.isNotEmpty()) { "Cannot create single-use session with no controls. " }
    // Iterates the constructor list. The set is reached as this.controls because the parameter
    // shadows it.
    controls.forEach { control ->
      control.addListener(Listener(control), this)
      // Any disposal of the control, whether by accept, by reject or from elsewhere, shrinks the
      // set. The last control removed ends the session.
      Disposer.register(control) {
        // The control has been disposed, remove it from the set.
        this.controls.remove(control)
        // If there are no controls left, dispose the session
        if (this.controls.isEmpty()) {
          Disposer.dispose(this)
        }
      }
      val result = control.show()
      // A control that fails to show is logged but kept, so the session still waits for it to be
      // disposed.
      if (!result) {
          Logger.getInstance(UnorderedSuggestionControlSession::class.java)
              .error("Failed to display control: $control")
      }
    }
  }

  /**
   * Returns null, as there is no specific active control at this point, since the session is
   * unordered.
   */
  override fun getActiveControl(): EditorSuggestionControl? = null

  override fun dispose() {
    controls.forEach { Disposer.dispose(it) }
    controls.clear()
  }

  private inner class Listener(private val control: EditorSuggestionControl) : EditorSuggestionControl.Listener {
    override fun onAccept() {
      // Accepting only disposes this control. Its disposal callback handles removal and ending the
      // session.
      Disposer.dispose(control)
    }

    override fun onReject() {
      if (continueAfterRejection) {
        Disposer.dispose(control)
      } else {
        // Ends the whole session, which disposes every control still in the set.
        Disposer.dispose(this@UnorderedSuggestionControlSession)
      }
    }
  }
}
