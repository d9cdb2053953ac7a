// Stand-in for the IntelliJ Platform's com.intellij.openapi.editor.Document: a text, possibly read-only.
package com.intellij.openapi.editor

interface Document {
  val text: String

  val isWritable: Boolean

  fun setText(text: CharSequence)

  /** Replaces the text between the offsets by [s]. */
  fun replaceString(startOffset: Int, endOffset: Int, s: CharSequence) = setText(text.replaceRange(startOffset, endOffset, s))

  fun insertString(offset: Int, s: CharSequence) = replaceString(offset, offset, s)

  val textLength: Int get() = text.length

  val charsSequence: CharSequence get() = text

  val lineCount: Int get() = text.count { it == '\n' } + 1

  /** The 0-based line holding [offset]. */
  fun getLineNumber(offset: Int): Int = text.substring(0, offset.coerceIn(0, text.length)).count { it == '\n' }

  fun getLineStartOffset(line: Int): Int {
    var offset = 0
    repeat(line) { offset = text.indexOf('\n', offset) + 1 }
    return offset
  }

  fun getLineEndOffset(line: Int): Int = text.indexOf('\n', getLineStartOffset(line)).let { if (it < 0) text.length else it }

  fun getText(range: com.intellij.openapi.util.TextRange): String = range.substring(text)

  /** A marker of [range] that follows this document's changes. */
  fun createRangeMarker(range: com.intellij.openapi.util.TextRange): RangeMarker = RangeMarker(this, range.startOffset, range.endOffset)

  /** Hands each range marker of this document overlapping [start]..[end] to [processor] until it answers false. */
  fun processRangeMarkersOverlappingWith(start: Int, end: Int, processor: com.intellij.util.Processor<in RangeMarker>): Boolean =
    rangeMarkersOverlapping(this, start, end).all { processor.process(it) }

  fun createRangeMarker(startOffset: Int, endOffset: Int): RangeMarker = RangeMarker(this, startOffset, endOffset)

  /** Tells [listener] of this document's changes until [parentDisposable] is disposed (a document that changes tells them). */
  fun addDocumentListener(listener: com.intellij.openapi.editor.event.DocumentListener, parentDisposable: com.intellij.openapi.Disposable) {}

  /** Grows with each change of the text (a document that counts its changes tells it). */
  val modificationStamp: Long get() = 0L

  /** The text as it is now, unchanged by later edits. */
  val immutableCharSequence: CharSequence get() = text

  /** The value kept on this document under [key] (a document that keeps values gives it). */
  fun <T> getUserData(key: com.intellij.openapi.util.Key<T>): T? = null

  fun <T> putUserData(key: com.intellij.openapi.util.Key<T>, value: T?) {}

  /** Tells [listener] of this document's changes for as long as the document lives. */
  fun addDocumentListener(listener: com.intellij.openapi.editor.event.DocumentListener) =
    addDocumentListener(listener, com.intellij.openapi.util.Disposer.newDisposable("document listener"))
}
