package com.google.tools.intellij.aiplugin

import com.android.studio.ml.IntegrateCodeBlockMetadata
import com.android.studio.ml.TransformEvent
import com.android.studio.ml.TransformRequest
import com.google.tools.intellij.aiplugin.analytics.ChatMetadata
import com.google.tools.intellij.aiplugin.analytics.UsageTrackerService
import com.google.tools.intellij.aiplugin.util.AiPluginCodeIntegrationService
import com.intellij.openapi.components.service
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiManager

/**
 * Handles an [TransformRequest.IntegrateCodeBlock] request: either shows a diff of the proposed change or writes
 * it straight to the file, and tracks the user action.
 */
internal fun integrateCodeBlockAction(
  request: TransformRequest.IntegrateCodeBlock,
  linesChanges: Int,
  byteSize: Int,
  virtualFile: VirtualFile?,
  codeIntegrationService: AiPluginCodeIntegrationService,
  fileChange: IntegrateCodeBlockMetadata.FileChange,
  addedLinesCount: Int,
  language: String,
  chatMetadata: ChatMetadata
) {
  if (request.showDiffViewer) {
    // The click is tracked before any diff opens, even when no PsiFile is found below.
    service<UsageTrackerService>().trackDiffViewButtonClick(linesChanges, byteSize)
    // A file that doesn't exist yet has no PsiFile, so the static diff viewer can't be used for it.
    if (virtualFile == null) {
      codeIntegrationService.showDiffForNonExistingFile(
        fileChange.filePath,
        fileChange.newText,
        request.project
      ) { accepted ->
        if (accepted) {
          // Acceptance is counted only when the user accepts in the viewer; rejecting tracks
          // nothing beyond the click.
          service<UsageTrackerService>().trackDiffCodeAccepted(
            linesChanges,
            byteSize,
            addedLinesCount,
            language,
            chatMetadata
          )
        }
      }
    } else {
      // If no PsiFile is found for the file, no diff is shown and nothing else is tracked.
      PsiManager.getInstance(request.project).findFile(virtualFile)?.let {
        codeIntegrationService.showStaticDiff(
          request.project,
          it,
          fileChange.newText,
          TransformEvent.Kind.INTEGRATE_CODE_BLOCK
        )
      }
    }
  } else {
    codeIntegrationService.writeToFile(
      request.project,
      fileChange.filePath,
      fileChange.newText
    )
    // Writing directly counts as accepted right away, since the user never sees a diff.
    service<UsageTrackerService>().trackDiffCodeAccepted(
      linesChanges,
      byteSize,
      addedLinesCount,
      language,
      chatMetadata
    )
  }
}
