package com.android.tools.asfp.cxx

import com.android.tools.asfp.querysync.AsfpQuerySyncQueue
import com.android.tools.idea.util.toIoFile
import com.intellij.codeInsight.daemon.impl.HighlightInfo
import com.intellij.codeInsight.daemon.impl.HighlightInfoType
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.DumbService
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import com.jetbrains.cidr.lang.daemon.FileWideHighlighter
import com.jetbrains.cidr.lang.workspace.OCSupportedFileChecker
import com.jetbrains.cidr.lang.workspace.OCWorkspace

/** A file-wide highlighter to inform the user when the file is being synced with Soong. */
class AsfpFileWideHighlighter : FileWideHighlighter {
  override fun annotate(
    project: Project,
    file: PsiFile,
    progress: ProgressIndicator
  ): HighlightInfo? {
    // Files outside C/C++ support are never annotated or queued for sync.
    if (!OCSupportedFileChecker.isSupported(file)) {
      return null
    }
    return annotateUnsyncedFile(project, file)
  }

  /** If a file has not yet been synced, inform the user and resync the file. */
  private fun annotateUnsyncedFile(project: Project, file: PsiFile): HighlightInfo? {
    // Workspace lookups are skipped while indexing, so no warning appears until smart mode.
    if (DumbService.isDumb(project)) {
      return null
    }
    val virtualFile = file.virtualFile ?: return null

    // Only the exact lowercase "h" and "hpp" extensions are skipped; ".hh", ".hxx" or "H" headers
    // are still checked.
    val extension = virtualFile.toIoFile().extension
    // Header files are not annotated.
    if (extension == "h" || extension == "hpp") {
      return null
    }

    // If we're able to find the current config corresponding to the file, assume the file has
    // already been synced.
    val workspace = OCWorkspace.getInstance(project)
    val configurations = workspace.getConfigurationsForFile(file.virtualFile)
    if (configurations.isNotEmpty()) {
      return null
    }

    val asfpQuerySyncQueue = AsfpQuerySyncQueue.getInstance(project)

    // Queue a sync of the modules containing this file and warn the user while it is pending or
    // when no module contains it.
    val tryQueueResult = asfpQuerySyncQueue.tryQueueSyncModulesOfSingleFile(virtualFile.toIoFile())
    // This `when` is exhaustive over the enum, so a new TryQueueResult value must be handled here
    // to compile.
    return when (tryQueueResult) {
      // No warning is shown for this result or for ALL_MODULES_COMPLETE.
      AsfpQuerySyncQueue.TryQueueResult.OUTER_SYNC_NOT_AVAILABLE -> null
      AsfpQuerySyncQueue.TryQueueResult.MODULES_IN_QUEUE -> {
        HighlightInfo.newHighlightInfo(HighlightInfoType.WARNING)
          .range(file)
          .fileLevelAnnotation()
          .description(
            "Syncing file with Soong; code insight features might not work properly" +
              " in the meantime."
          )
          .create()
      }
      AsfpQuerySyncQueue.TryQueueResult.NO_MATCHING_MODULES -> {
        HighlightInfo.newHighlightInfo(HighlightInfoType.WARNING)
          .range(file)
          .fileLevelAnnotation()
          .description("File not found in Soong build model; code insight features might not work" + " properly.")
          .create()
      }
      AsfpQuerySyncQueue.TryQueueResult.ALL_MODULES_COMPLETE -> return null
    }
  }
}
