package com.android.studio.ml.suggestion.controls

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.LogicalPosition
import com.intellij.openapi.editor.RangeMarker
import com.intellij.openapi.editor.ScrollType
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.util.EventDispatcher
import com.intellij.util.concurrency.annotations.RequiresEdt

import java.awt.Rectangle
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Base class for [EditorSuggestionControl] implementations.
 *
 * This class provides common functionality shared among all types of [EditorSuggestionControl]
 * implementations.
 */
abstract class EditorSuggestionControlBase(
  protected val project: Project,
  override val editor: Editor,
  override val rangeMarkers: List<RangeMarker>,
) : EditorSuggestionControl, UserDataHolderBase(), Disposable.Default {
  /**
   * Set once by whichever of accept or reject runs first, so listeners get exactly one of onAccept
   * or onReject; any later call, including the opposite one, does nothing.
   */
  private val resolved = AtomicBoolean()
  /**
   * Flips on the first show call so doShow runs at most once, even when show is called from
   * several threads.
   */
  private val hasBeenShown = AtomicBoolean()
  private val eventDispatcher: EventDispatcher<Listener> = EventDispatcher.create(Listener::class.java)

  override val rangeMarkersToKeepUnfolded: List<RangeMarker> = rangeMarkers

  protected val listeners: Listener
    get() = eventDispatcher.multicaster

  override fun scrollToControl() {
    // rangeMarkers must be non-empty, since minOf throws on an empty list. The earliest start
    // offset is used, so the top of the suggestion is centred.
    editor.scrollingModel.scrollTo(
      editor.offsetToLogicalPosition(rangeMarkers.minOf { it.textRange.startOffset }),
      ScrollType.CENTER,
    )
  }

  /**
   * Folds all non-empty ranges belonging to this control, returning the list of ranges. The
   * returned list is null if folding fails.
   */
  protected fun doFold(): List<TextRange>? {
    val foldRanges: List<TextRange> =
      rangeMarkers.map { rangeMarker -> rangeMarker.textRange }

    // If one range fails to fold, the method returns null at once, but folds already made stay
    // registered to this control and are removed when it is disposed.
    for (range in foldRanges) {
      // Empty ranges are not folded, yet they are still included in the returned list.
      if (!range.isEmpty) {
        val foldedLines = CodeFolder.create(project, editor, range) ?: return null
        // Ties the fold's lifetime to this control.
        Disposer.register(this, foldedLines)
      }
    }

    return foldRanges
  }

  override fun addListener(listener: Listener, parentDisposable: Disposable?) {
    // With a parent disposable, the listener is removed automatically when that parent is
    // disposed. Without one, it stays until removeListener is called.
    parentDisposable?.let { dis -> eventDispatcher.addListener(listener, dis) }
      ?: eventDispatcher.addListener(listener)
  }

  override fun removeListener(listener: Listener) {
    eventDispatcher.removeListener(listener)
  }

  override fun accept() {
    if (resolved.compareAndSet(false, true)) {
      listeners.onAccept()
    }
  }

  override fun reject() {
    if (resolved.compareAndSet(false, true)) {
      listeners.onReject()
    }
  }

  override val logicalPosition: LogicalPosition
    get() = editor.offsetToLogicalPosition(rangeMarkers.minOf { it.textRange.startOffset })

  /** Shows the editor elements owned by this renderer. Subclasses must not override this method. */
  final override fun show(): Boolean {
    // Later calls return true without calling doShow, even if the first doShow returned false.
    return if (hasBeenShown.compareAndSet(false, true)) {
      doShow()
    } else {
      true
    }
  }

  abstract override val hintKind: HintKind

  /**
   * Shows the editor elements of this control. Called at most once, on the first call to [show].
   */
  protected abstract fun doShow(): Boolean

  override fun caretOffsetForMove(): Int {
    // The earliest start offset, so the caret moves to the top of the suggestion.
    return rangeMarkers.minOf { it.startOffset }
  }

  /** Checks if the current rectangle (visible bounds in the editor pane) encloses a range marker. */
  @RequiresEdt
  protected fun Rectangle.contains(rangeMarker: RangeMarker): Boolean {
    // This tests overlap on the y axis only: true when the marker ends at or below the rectangle's
    // top and starts at or above its bottom, so a partly visible marker counts.
    return editor.offsetToXY(rangeMarker.endOffset).y >= this@contains.y &&
      editor.offsetToXY(rangeMarker.startOffset).y <= this@contains.y + this@contains.height
  }
}
