// Stand-in for the IntelliJ Platform's com.intellij.openapi.editor.FoldRegion: a range of text that folds into a placeholder.
package com.intellij.openapi.editor

import com.intellij.openapi.util.TextRange

class FoldRegion(val startOffset: Int, val endOffset: Int, val placeholderText: String, val neverExpands: Boolean) {
  val textRange: TextRange
    get() = TextRange(startOffset, endOffset)

  var isExpanded: Boolean = false
}
