// Stand-in for the IntelliJ Platform's com.intellij.openapi.editor.RangeMarker: a range of a document that follows its
// changes: a change before the range moves it, one inside it stretches or shrinks it, one that takes the whole range
// away (or crosses its ends) makes it invalid. This host's documents tell each change as the whole text replaced, so
// the changed part is found by the old and new texts' common start and end.
package com.intellij.openapi.editor

import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.TextRange

class RangeMarker(val document: Document, startOffset: Int, endOffset: Int) : com.intellij.openapi.util.UserDataHolderBase() {
  @Volatile var startOffset: Int = startOffset
    private set

  @Volatile var endOffset: Int = endOffset
    private set

  @Volatile var isValid: Boolean = true
    private set

  /** Whether text inserted right at the end joins the range. */
  @Volatile var isGreedyToRight: Boolean = false

  private val disposable = Disposer.newDisposable("RangeMarker")

  val textRange: TextRange
    get() = TextRange(startOffset, endOffset)

  init {
    synchronized(markers) { markers.getOrPut(document) { java.util.Collections.newSetFromMap(java.util.WeakHashMap()) }.add(this) }
    document.addDocumentListener(object : DocumentListener {
      override fun documentChanged(event: DocumentEvent) = follow(event.oldFragment.toString(), event.newFragment.toString(), event.offset)
    }, disposable)
  }

  fun dispose() {
    isValid = false
    Disposer.dispose(disposable)
  }

  private fun follow(old: String, new: String, offset: Int) {
    if (!isValid) return
    var prefix = 0
    val max = minOf(old.length, new.length)
    while (prefix < max && old[prefix] == new[prefix]) prefix++
    var suffix = 0
    while (suffix < max - prefix && old[old.length - 1 - suffix] == new[new.length - 1 - suffix]) suffix++
    val changeStart = offset + prefix
    val changeEnd = offset + old.length - suffix
    val delta = new.length - old.length
    when {
      isGreedyToRight && changeStart == endOffset && changeEnd == endOffset -> endOffset += delta
      changeEnd <= startOffset -> {
        startOffset += delta; endOffset += delta
      }
      changeStart >= endOffset -> {}
      changeStart >= startOffset && changeEnd <= endOffset -> endOffset += delta
      else -> isValid = false
    }
  }
}

/** Each document's range markers, as long as they are in use. */
private val markers = java.util.WeakHashMap<Document, MutableSet<RangeMarker>>()

/** The valid range markers of [document] that overlap [start]..[end] (a marker touching an end counts). */
internal fun rangeMarkersOverlapping(document: Document, start: Int, end: Int): List<RangeMarker> =
  synchronized(markers) { markers[document]?.toList().orEmpty() }.filter { it.isValid && it.startOffset <= end && start <= it.endOffset }
