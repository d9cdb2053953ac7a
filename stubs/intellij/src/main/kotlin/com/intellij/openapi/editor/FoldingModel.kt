// Stand-in for the IntelliJ Platform's com.intellij.openapi.editor.FoldingModel: the folded ranges of an editor.
package com.intellij.openapi.editor

interface FoldingModel {
  /** Adds a folded region over [startOffset]..[endOffset], or returns null where it would cross another. */
  fun createFoldRegion(startOffset: Int, endOffset: Int, placeholder: String, group: Any?, neverExpands: Boolean): FoldRegion?

  fun removeFoldRegion(region: FoldRegion)

  val allFoldRegions: List<FoldRegion>

  /** Runs [operation], the changes of which show together. */
  fun runBatchFoldingOperation(operation: Runnable) = operation.run()
}
