// Stand-in for the IntelliJ Platform's com.intellij.openapi.util.TextRange: a range of offsets in a text.
package com.intellij.openapi.util

open class TextRange(val startOffset: Int, val endOffset: Int) {
  val length: Int get() = endOffset - startOffset
  val isEmpty: Boolean get() = startOffset >= endOffset

  fun substring(text: String): String = text.substring(startOffset, endOffset)
  /** The smallest range holding this one and [other]. */
  fun union(other: TextRange) = TextRange(minOf(startOffset, other.startOffset), maxOf(endOffset, other.endOffset))

  /** The part shared with [other], or null when they do not touch. */
  fun intersection(other: TextRange): TextRange? =
    if (maxOf(startOffset, other.startOffset) <= minOf(endOffset, other.endOffset)) TextRange(maxOf(startOffset, other.startOffset), minOf(endOffset, other.endOffset)) else null

  fun contains(offset: Int): Boolean = offset in startOffset until endOffset

  fun contains(range: TextRange): Boolean = range.startOffset >= startOffset && range.endOffset <= endOffset

  override fun equals(other: Any?) = other is TextRange && other.startOffset == startOffset && other.endOffset == endOffset
  override fun hashCode() = startOffset * 31 + endOffset
  override fun toString() = "($startOffset,$endOffset)"

  companion object {
    @JvmField val EMPTY_RANGE = TextRange(0, 0)

    @JvmStatic fun create(startOffset: Int, endOffset: Int) = TextRange(startOffset, endOffset)
  }
}
