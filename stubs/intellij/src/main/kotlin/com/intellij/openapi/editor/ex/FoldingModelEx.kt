// Stand-in for the IntelliJ Platform's com.intellij.openapi.editor.ex.FoldingModelEx: an editor's folded ranges, kept in
// a list (the text area of this host shows every line, so a fold only marks its range).
package com.intellij.openapi.editor.ex

import com.intellij.openapi.editor.FoldRegion
import com.intellij.openapi.editor.FoldingModel

open class FoldingModelEx : FoldingModel {
  private val regions = mutableListOf<FoldRegion>()

  override val allFoldRegions: List<FoldRegion>
    get() = synchronized(regions) { regions.toList() }

  override fun createFoldRegion(startOffset: Int, endOffset: Int, placeholder: String, group: Any?, neverExpands: Boolean): FoldRegion? =
    synchronized(regions) {
      val crosses = regions.any { it.startOffset < endOffset && startOffset < it.endOffset &&
        !(it.startOffset <= startOffset && endOffset <= it.endOffset) && !(startOffset <= it.startOffset && it.endOffset <= endOffset) }
      if (crosses || startOffset >= endOffset) null else FoldRegion(startOffset, endOffset, placeholder, neverExpands).also { regions += it }
    }

  override fun removeFoldRegion(region: FoldRegion) {
    synchronized(regions) { regions.remove(region) }
  }

  fun getRegionsOverlappingWith(startOffset: Int, endOffset: Int): Array<FoldRegion> =
    allFoldRegions.filter { it.startOffset < endOffset && startOffset < it.endOffset }.toTypedArray()
}
