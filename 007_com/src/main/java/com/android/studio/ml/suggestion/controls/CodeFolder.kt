package com.android.studio.ml.suggestion.controls

import com.intellij.codeInsight.folding.CodeFoldingManager
import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.FoldRegion
import com.intellij.openapi.editor.FoldingModel
import com.intellij.openapi.editor.ex.FoldingModelEx
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange

/**
 * A class used to manage a single builder code folding region in the editor.
 */
class CodeFolder(
  private val project: Project,
  private val editor: Editor,
  private val updateFoldsOnDispose: Boolean,
  private val foldingModel: FoldingModel,
  private val foldRegion: FoldRegion
) : Disposable {
  companion object {
    /**
     * Creates a new [CodeFolder] folding [textRange]. If the fold region cannot be created directly,
     * existing folding regions that only partially overlap [textRange] are removed and creation is
     * retried. Returns null if the editor does not support code folding or the region still cannot
     * be created.
     *
     * @param project the project containing the current editor session
     * @param editor the editor to fold in
     * @param textRange the [TextRange] that is being replaced by the generated suggestion.
     */
    fun create(project: Project, editor: Editor, textRange: TextRange): CodeFolder? {
      // Prevent only folding insertion suggestions
      require(textRange.length > 0)

      // If the editor does not support code folding, return early
      val foldingModel = editor.foldingModel as? FoldingModelEx ?: return null

      // Set only when existing regions were removed, so dispose knows folding must be recomputed.
      var updateFoldsOnDispose = false
      var foldRegion: FoldRegion? = null
      // Fold regions may only be changed inside a batch operation, which applies removals and
      // creation as one update.
      foldingModel.runBatchFoldingOperation {
        // An empty placeholder, no group, and a region that never expands, so the user cannot
        // unfold it.
        foldRegion =
          foldingModel.createFoldRegion(textRange.startOffset, textRange.endOffset, "", null, true)
        // Null means the range conflicts with existing regions.
        if (foldRegion == null) {
          val regionsOverlappingWith = foldingModel
            .getRegionsOverlappingWith(textRange.startOffset, textRange.endOffset)

          regionsOverlappingWith.filter { region ->
            val intersection = region.textRange.intersection(textRange)
            // Keeps only partial overlaps, since folds may nest but not cross. Region 5..15
            // against range 10..20 intersects at 10..15, matching neither, so it is removed.
            return@filter intersection != region.textRange && intersection != textRange
          }.forEach { invalidRegion ->
            updateFoldsOnDispose = true
            foldingModel.removeFoldRegion(invalidRegion)
          }
          // Second attempt; if it still fails, create returns null.
          foldRegion = foldingModel
            .createFoldRegion(
              textRange.startOffset,
              textRange.endOffset,
              "",
              null,
              true)
        }
      }
      return foldRegion?.let { CodeFolder(project, editor, updateFoldsOnDispose, foldingModel, it) }
    }
  }

  override fun dispose() {
    // Nothing to do if editor is not available
    if (editor.isDisposed) return
    foldingModel.runBatchFoldingOperation {
      foldingModel.runBatchFoldingOperation {
        foldingModel.removeFoldRegion(foldRegion)
      }
    }
    // Update code folding only when required and do so asynchronously.
    if (updateFoldsOnDispose) {
      // Removed regions are not restored here; the update recomputes the editor's folds.
      CodeFoldingManager.getInstance(project).scheduleAsyncFoldingUpdate(editor)
    }
  }

}
