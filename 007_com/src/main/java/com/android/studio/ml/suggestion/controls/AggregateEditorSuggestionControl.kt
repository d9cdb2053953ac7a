package com.android.studio.ml.suggestion.controls

import com.android.studio.ml.suggestion.AnchoredDiffChunk
import com.intellij.openapi.util.Disposer

/**
 * An aggregate suggestion control that corresponds to a list of child suggestion controls.
 */
class AggregateEditorSuggestionControl(
  private val childSuggestions: List<EditorSuggestionControl>
) : EditorSuggestionControl(childSuggestions.uniqueEditor()) {
  private val childListener = object : EditorSuggestionControl.Listener {
    override fun onAcceptButtonClicked(suggestion: EditorSuggestionControl) {
      // Clicks must come from this control's own children; otherwise this throws
      // IllegalArgumentException.
      require(suggestion in childSuggestions)
      // Child clicks are reported as clicks on the aggregate, so listeners act on the whole group.
      listeners.onAcceptButtonClicked(this@AggregateEditorSuggestionControl)
    }

    override fun onRejectButtonClicked(suggestion: EditorSuggestionControl) {
      require(suggestion in childSuggestions)
      listeners.onRejectButtonClicked(this@AggregateEditorSuggestionControl)
    }
  }

  init {
    // Children are disposed together with this control and forward their button clicks to it.
    childSuggestions.forEach { child ->
      Disposer.register(this, child)
      child.addListener(childListener, this)
    }
  }

  /**
   * Children's chunks are concatenated in child order.
   */
  override val chunks: List<AnchoredDiffChunk>
    get() = childSuggestions.flatMap { it.chunks }

  /**
   * Every child gets the same active state; with three children, the first two get false for the
   * hint and the third gets showTabToComplete.
   */
  override fun setAsActiveControl(isActive: Boolean, showTabToComplete: Boolean) {
    // Only the last suggestion gets the tab to complete hint.
    childSuggestions.subList(0, childSuggestions.size - 1).forEach { it.setAsActiveControl(isActive, false) }
    childSuggestions.lastOrNull()?.setAsActiveControl(isActive, showTabToComplete)
  }
}
