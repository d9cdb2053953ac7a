package com.android.studio.ml.suggestion.controls

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer
import com.intellij.codeInsight.folding.CodeFoldingManager
import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.RangeMarker
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.util.application
import java.util.concurrent.ConcurrentHashMap

/**
 * [FoldingRegionEnforcer] is associated with a specific editor and expands and removes fold regions
 * that overlap the [RangeMarker]s of a suggestion control, so that they stay visible.
 *
 * @property project the [com.intellij.openapi.project.Project] associated with the editor where
 *   suggestion is shown.
 * @property editor the [com.intellij.openapi.editor.Editor] where a suggestion is shown.
 */
class FoldingRegionEnforcer(
  private val project: Project,
  private val editor: Editor,
  parentDisposable: Disposable,
) {
  /**
   * Concurrent set, because the runnable queued by enforce() reads it later while markers may
   * still be added or removed.
   */
  private val markers = ConcurrentHashMap.newKeySet<RangeMarker>()

  init {
    project.messageBus
      .connect(parentDisposable)
      .subscribe(
        DaemonCodeAnalyzer.DAEMON_EVENT_TOPIC,
        object : DaemonCodeAnalyzer.DaemonListener {

          // Regions that were removed may be recreated when the daemon finishes, so enforcement
          // runs again, but only when this editor is among the finished ones.
          override fun daemonFinished(fileEditors: Collection<FileEditor>) {
            val editorFinished = fileEditors.any { (it as? TextEditor)?.editor == editor }

            if (editorFinished) enforce()
          }
        },
      )
  }

  fun keepExpanded(marker: RangeMarker, lifetime: Disposable) {
    markers.add(marker)
    Disposer.register(lifetime) {
      markers.remove(marker)
      // Once the marker is gone, a folding update is scheduled so the regions removed for it can
      // be rebuilt.
      CodeFoldingManager.getInstance(project).scheduleAsyncFoldingUpdate(editor)
    }
  }

  /**
   * Scheduled on the EDT to expand and remove fold regions overlapping currently active
   * [RangeMarker]s.
   */
  fun enforce() {
    // These checks run when enforce() is called; the queued runnable checks disposal again.
    if (editor.isDisposed || markers.isEmpty()) return

    val foldingModel = editor.foldingModel
    application.invokeLater {
      if (editor.isDisposed) return@invokeLater
      foldingModel.runBatchFoldingOperation {
        foldingModel.allFoldRegions.forEach { region ->
          if (!region.isValid || region.shouldNeverExpand()) return@forEach

          // Invalid markers never keep a region open.
          val overlapsRegion = markers.any { it.isValid && region.textRange.intersects(it.textRange) }
          if (!overlapsRegion) return@forEach

          if (!region.isExpanded) region.isExpanded = true
          foldingModel.removeFoldRegion(region)
        }
      }
    }
  }
}
