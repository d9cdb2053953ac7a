/*
 * Adds a file-level warning to C/C++ source files that the workspace has no compiler configuration
 * for, but only while C++ query sync is enabled. Such a file triggers a request to queue sync of
 * the Soong modules that hold it. The queue's answer decides whether the warning says syncing is
 * under way or that the file is missing from the Soong build model.
 */
package com.android.tools.asfp.cxx

import com.android.tools.asfp.application.AsfpApplicationManager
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

class AsfpFileWideHighlighter : FileWideHighlighter {
  override fun annotate(
    project: Project, file: PsiFile, progress: ProgressIndicator
  ): HighlightInfo? {
    // Returning null means no annotation, so nothing is shown or queued while the setting is off.
    if (!AsfpApplicationManager.getInstance().cxxQuerySyncEnabled) {
      return null
    }

    if (!OCSupportedFileChecker.isSupportedLanguage(file)) {
      return null
    }

    return annotateUnsyncedFile(project, file)
  }

  private fun annotateUnsyncedFile(project: Project, file: PsiFile): HighlightInfo? {
    if (DumbService.isDumb(project)) {
      return null
    }
    // Only .h and .hpp extensions are skipped, so other header extensions such as .hh still go on
    // to the lookup.
    if (file.virtualFile.toIoFile().extension == "h" || file.virtualFile.toIoFile().extension == "hpp") {
      return null
    }
    val workspace: OCWorkspace = OCWorkspace.getInstance(project)
    // Any configuration for the file means it is already in the compile database and needs no
    // sync.
    val isFileListedInClangDB = file.virtualFile.let { workspace.getConfigurationsForFile(it).isNotEmpty() }
    if (isFileListedInClangDB) {
      return null
    }
    // Every file that reaches this point asks the queue, and the queue's result alone picks the
    // outcome.
    val tryQueueResult = AsfpQuerySyncQueue.getInstance(project)
      .tryQueueSyncModulesOfSingleFile(file.virtualFile.toIoFile())
    return when (tryQueueResult) {
      // No warning is shown when outer sync is unavailable or every matching module has already
      // finished.
      AsfpQuerySyncQueue.TryQueueResult.OUTER_SYNC_NOT_AVAILABLE,
      AsfpQuerySyncQueue.TryQueueResult.ALL_MODULES_COMPLETE -> null
      AsfpQuerySyncQueue.TryQueueResult.MODULES_IN_QUEUE ->
        HighlightInfo
          .newHighlightInfo(HighlightInfoType.WARNING)
          .range(file)
          .fileLevelAnnotation()
          .description("Syncing file with Soong; code insight features might not work properly in the meantime.")
          .create()
      AsfpQuerySyncQueue.TryQueueResult.NO_MATCHING_MODULES ->
        HighlightInfo
          .newHighlightInfo(HighlightInfoType.WARNING)
          .range(file)
          .fileLevelAnnotation()
          .description("File not found in Soong build model; code insight features might not work properly.")
          .create()
    }
  }
}
