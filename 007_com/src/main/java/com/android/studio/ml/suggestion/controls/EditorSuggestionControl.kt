/*
 * Base for suggestions shown in an editor. A subclass supplies its diff chunks and how it handles
 * being active. This class works out visibility and the covered text range from those chunks'
 * range markers, and passes accept and reject events to registered listeners through one
 * multicaster. Both chunk queries run under a read action.
 */
package com.android.studio.ml.suggestion.controls

import com.android.studio.ml.suggestion.AnchoredDiffChunk
import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.RangeMarker
import com.intellij.openapi.util.Computable
import com.intellij.openapi.util.TextRange
import com.intellij.util.application
import com.intellij.util.EventDispatcher
import com.intellij.util.concurrency.annotations.RequiresEdt
import java.awt.Rectangle
import java.util.EventListener

abstract class EditorSuggestionControl(
  val editor: Editor,
  val hintText: String? = null,
  val descriptionText: String? = null
) : Disposable.Default {

  abstract val chunks: List<AnchoredDiffChunk>

  abstract fun setAsActiveControl(isActive: Boolean, showTabToComplete: Boolean)

  /**
   * Shows the tab-to-complete hint exactly when the control is made active.
   */
  fun setAsActiveControl(isActive: Boolean) = setAsActiveControl(isActive, isActive)

  interface Listener : EventListener {
    fun onAcceptButtonClicked(suggestion: EditorSuggestionControl) {}

    fun onRejectButtonClicked(suggestion: EditorSuggestionControl) {}
  }

  private val eventDispatcher = EventDispatcher.create(Listener::class.java)

  protected val listeners: Listener
    get() = eventDispatcher.getMulticaster()

  @RequiresEdt
  fun isVisible(): Boolean {
    return application.runReadAction(Computable {
      val area = visibleAreaWithoutStickyLines(editor)
      // True if at least one chunk overlaps the visible area; an empty chunk list gives false.
      chunks.any { area.contains(it.rangeMarker) }
    })
  }

  fun getCurrentTextRange(): TextRange {
    return application.runReadAction<TextRange>(Computable {
        // Union of every chunk's range, so gaps between chunks are included; reduce throws on an
        // empty chunk list.
        chunks.map { it.rangeMarker }
          .map { it.textRange }
          .reduce { acc, textRange -> acc.union(textRange) }
      }
    )
  }

  @RequiresEdt
  private fun Rectangle.contains(rangeMarker: RangeMarker): Boolean {
    // Vertical overlap test: the range must end below the top edge and start at or above the
    // bottom edge, e.g. area y=100, height=50 accepts a range from y=90 to y=120.
    return editor.offsetToXY(rangeMarker.endOffset).y > this.y &&
      editor.offsetToXY(rangeMarker.startOffset).y <= (this.y + this.height)
  }

  fun addListener(listener: Listener, parentDisposable: Disposable? = null) {
    if (parentDisposable == null) {
      eventDispatcher.addListener(listener)
    } else {
      eventDispatcher.addListener(listener, parentDisposable)
    }
  }

  fun removeListener(listener: Listener) {
    eventDispatcher.removeListener(listener)
  }
}
