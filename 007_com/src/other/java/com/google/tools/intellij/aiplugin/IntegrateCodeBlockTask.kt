/*
 * Carries out one integrate-code-block request, either previewing the generated file content in a
 * diff or writing it straight to disk, and records the matching usage event. The constructor
 * captures every input, and run() chooses the path from request.showDiffViewer. On the diff path,
 * a request without a VirtualFile gets a diff for a file that does not exist yet. It is logged as
 * viewed-and-accepted only through the service's error-free callback. An existing file gets a
 * static diff, with no acceptance logging here.
 */
package com.google.tools.intellij.aiplugin

import com.android.studio.ml.IntegrateCodeBlockMetadata
import com.android.studio.ml.TransformEvent
import com.android.studio.ml.TransformRequest
import com.google.tools.intellij.aiplugin.analytics.UsageTrackerService
import com.google.tools.intellij.aiplugin.util.AiPluginCodeIntegrationService
import com.intellij.openapi.components.service
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiManager

class IntegrateCodeBlockTask(
  private val request: TransformRequest.IntegrateCodeBlock,
  private val linesChanges: Int,
  private val byteSize: Int,
  private val virtualFile: VirtualFile?,
  private val codeIntegrationService: AiPluginCodeIntegrationService,
  private val fileChange: IntegrateCodeBlockMetadata.FileChange,
  private val addedLinesCount: Int,
) {
        fun run() {
            if (request.showDiffViewer) {
                // User showDiffViewer request to render the diff viewer (i.e Show Diff)
                service<UsageTrackerService>().trackDiffViewButtonClick(linesChanges, byteSize)
                if ((virtualFile == null)) {
                    codeIntegrationService.showDiffForNonExistingFile(
                        filePath = fileChange.filePath,
                        newContent = fileChange.newText,
                        currentProject = request.project,
                        callback = { error ->
                            // Logs the viewed diff only when the callback reports no error.
                            if (error == null) {
                                service<UsageTrackerService>().trackDiffViewedAndAccepted(
                                    linesChanges = linesChanges,
                                    byteSize = byteSize,
                                    addedLinesCount = addedLinesCount
                                )
                            }
                        }
                    )
                } else {
                    // Returns without showing any diff when no PSI file can be found for the
                    // VirtualFile.
                    val psiFile = PsiManager.getInstance(request.project).findFile(virtualFile) ?: return
                    codeIntegrationService.showStaticDiff(
                        currentProject = request.project,
                        psiFile = psiFile,
                        newContent = fileChange.newText,
                        kind = TransformEvent.Kind.INTEGRATE_CODE_BLOCK
                    )
                }
            } else {
                // when showDiffViewer is off the generated code is written to file directly and not via the diff viewer
                codeIntegrationService.writeToFile(request.project, fileChange.filePath, fileChange.newText)
                // Log analytics i.e Insert into editor with  lines changed count & byte size.
                service<UsageTrackerService>().trackDiffCodeAccepted(linesChanges, byteSize, addedLinesCount)
            }
        }
}
