/*
 * Tracks the suggestion controls shown in one editor, grouped by diff group in insertion order,
 * and treats the first control of the first group as the active one. addDiffGroup builds controls
 * through the project's factory, and each control's disposal removes it from its group. Accepting
 * or rejecting, whether from a control's buttons or through the active-suggestion methods,
 * notifies listeners and disposes that control. The session disposes itself once nothing remains.
 * Disposing the session disposes every remaining control and sets isDisposed.
 */
package com.android.studio.ml.suggestion

import com.android.studio.ml.suggestion.controls.EditorSuggestionControl
import com.android.studio.ml.suggestion.controls.EditorSuggestionControlFactory
import com.android.studio.ml.suggestion.controls.JumpToLocationControl
import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.util.EventDispatcher
import com.intellij.util.concurrency.annotations.RequiresEdt
import org.jetbrains.annotations.VisibleForTesting

/**
 * Implementation of [SuggestionSession].
 *
 * Used to modify the state of a currently active AI suggestion session, including
 * adding/removing suggestions.
 */
@VisibleForTesting
internal class SuggestionSessionImpl(
  private val project: Project,
  private val editor: Editor,
) : SuggestionSession, Disposable {
  private val listeners = EventDispatcher.create(SuggestionSessionEventListener::class.java)

  /**
   * Volatile so that a read on another thread sees the flag set by dispose.
   */
  @Volatile
  internal var isDisposed = false
    private set

  private data class DiffGroupControls(
    val diffGroup: SuggestionSession.DiffGroup,
    val controls: MutableList<EditorSuggestionControl>,
  )

  private val diffGroupControls = mutableListOf<DiffGroupControls>()

  init {
    /**
     * Runs before suggestionListener is initialized, because Kotlin runs initializers in
     * declaration order; the session is passed while still under construction.
     */
    @Suppress("LeakingThis") JumpToLocationControl(project, editor, this)
  }

  /**
   * One shared instance, registered on every control in createControls with the session as parent
   * disposable.
   */
  private val suggestionListener =
    object : EditorSuggestionControl.Listener {
      override fun onAcceptButtonClicked(suggestion: EditorSuggestionControl) {
        acceptSuggestion(suggestion)
      }

      override fun onRejectButtonClicked(suggestion: EditorSuggestionControl) {
        rejectSuggestion(suggestion)
      }
    }

  override fun addListener(listener: SuggestionSessionEventListener, parentDisposable: Disposable?
  ) {
    if (parentDisposable == null) {
      listeners.addListener(listener)
    } else {
      listeners.addListener(listener, parentDisposable)
    }
  }

  override fun removeListener(listener: SuggestionSessionEventListener) {
    listeners.removeListener(listener)
  }

  private fun getActiveSuggestionControl(): EditorSuggestionControl? {
    return diffGroupControls.firstOrNull()?.controls?.firstOrNull()
  }

  override fun getActiveSuggestionHintText(): String? {
    return getActiveSuggestionControl()?.hintText
  }

  override fun getActiveSuggestionDescription(): String? {
    return getActiveSuggestionControl()?.descriptionText
  }

  override fun hasActiveSuggestion(): Boolean {
    return getActiveSuggestionControl() != null
  }

  @RequiresEdt
  override fun isActiveSuggestionVisible(): Boolean {
    return getActiveSuggestionControl()?.isVisible() == true
  }

  override fun getActiveSuggestionStartOffset(): Int {
    // Returns -1 when there is no active suggestion or it has no current range.
    return getActiveSuggestionControl()?.getCurrentTextRange()?.startOffset ?: -1
  }

  @RequiresEdt
  override fun acceptActiveSuggestion() {
    // Throws IllegalArgumentException when no suggestion is active, so callers should check
    // hasActiveSuggestion first.
    val activeSuggestion = requireNotNull(getActiveSuggestionControl())
    acceptSuggestion(activeSuggestion)
  }

  @RequiresEdt
  override fun rejectActiveSuggestion() {
    val activeSuggestion = requireNotNull(getActiveSuggestionControl())
    rejectSuggestion(activeSuggestion)
  }

  @RequiresEdt
  override fun addDiffGroup(diffGroup: SuggestionSession.DiffGroup) {
    require(!isDisposed)
    val controlGroup = DiffGroupControls(diffGroup, createControls(diffGroup.chunks).toMutableList())
    for (control in controlGroup.controls) {
      // Parenting each control to the session means disposing the session disposes the control.
      // The child disposable then runs removeControl whenever the control is disposed, by any
      // path, which keeps diffGroupControls in sync.
      Disposer.register(this, control)
      Disposer.register(control, Disposable { removeControl(controlGroup, control) })
    }
    addControlGroup(controlGroup)
  }

  @RequiresEdt
  override fun removeDiffGroup(diffGroup: SuggestionSession.DiffGroup): Boolean {
    require(!isDisposed)
    val controls = diffGroupControls.firstOrNull { it.diffGroup == diffGroup } ?: return false
    removeControlGroup(controls)
    return true
  }

  @RequiresEdt
  private fun createControls(chunks: List<AnchoredDiffChunk>): List<EditorSuggestionControl> {
    val controls = EditorSuggestionControlFactory.getInstance(project).create(chunks, editor)
    for (control in controls) {
      control.addListener(suggestionListener, this)
    }
    return controls
  }

  @RequiresEdt
  private fun addControlGroup(controlGroup: DiffGroupControls) {
    diffGroupControls.add(controlGroup)
    updateActiveControl()
  }

  @RequiresEdt
  private fun removeControlGroup(controlGroup: DiffGroupControls) {
    // Removes from the end so each removal is cheap. Passing false skips re-marking after every
    // control, leaving one update at the end.
    while (controlGroup.controls.isNotEmpty()) {
      removeControl(controlGroup, controlGroup.controls.last(), shouldUpdateActiveControl = false)
    }
    updateActiveControl()
  }

  @RequiresEdt
  private fun removeControl(
    controlGroup: DiffGroupControls,
    control: EditorSuggestionControl,
    shouldUpdateActiveControl: Boolean = true,
  ) {
    // Disposer.dispose below fires the child disposable registered in addDiffGroup, which calls
    // this method again for the same control. That second call returns here.
    if (!controlGroup.controls.remove(control)) return // Already removed
    Disposer.dispose(control)
    if (controlGroup.controls.isEmpty()) {
      // When this is the *final* control in the group, remove the group.
      diffGroupControls.remove(controlGroup)
    }
    if (shouldUpdateActiveControl) {
      updateActiveControl()
    }
  }

  @RequiresEdt
  private fun updateActiveControl() {
    // Flattens all groups in order and marks only index 0 active. For groups A=[a1,a2] and B=[b1],
    // a1 is active and a2 and b1 are not.
    for ((index, control) in diffGroupControls.flatMap { it.controls }.withIndex()) {
      control.setAsActiveControl(index == 0)
    }
  }

  @RequiresEdt
  override fun cancel() {
    // Cancelling is plain disposal, so it also disposes all controls and sets isDisposed.
    Disposer.dispose(this)
  }

  override fun dispose() {
    isDisposed = true
  }

  /**
   * Clears this session after deleting/accepting the final suggestion chunk.
   */
  @RequiresEdt
  private fun disposeIfNoSuggestions() {
    if (!hasActiveSuggestion()) {
      Disposer.dispose(this)
    }
  }

  /**
   * Notifies listeners that [suggestion] was accepted, then disposes it.
   */
  private fun acceptSuggestion(suggestion: EditorSuggestionControl) {
    // Listeners are notified before the control is disposed, while its chunks are still being
    // read. Disposing it removes it from its group. If it was the last control, the session is
    // then disposed.
    listeners.multicaster.on(SuggestionSessionEvent.SuggestionAccepted(suggestion.chunks.map { ProposedSuggestion.fromAnchoredDiffChunk(it) }))
    Disposer.dispose(suggestion)
    disposeIfNoSuggestions()
  }

  private fun rejectSuggestion(suggestion: EditorSuggestionControl) {
    listeners.multicaster.on(SuggestionSessionEvent.SuggestionRejected(suggestion.chunks.map { ProposedSuggestion.fromAnchoredDiffChunk(it) }))
    Disposer.dispose(suggestion)
    disposeIfNoSuggestions()
  }
}
