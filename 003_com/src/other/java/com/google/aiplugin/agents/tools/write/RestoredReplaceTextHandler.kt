/*
 * Rebuilds the outcome of a replace-text call from saved data without running it again. The
 * constructor derives the applied, rejected and error values from the response and takes the diff
 * from the metadata. It then publishes them once as a Restored state.
 */
package com.google.aiplugin.agents.tools.write

import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.ToolCallMetadata
import com.google.aiplugin.agents.tools.analyze.FileModificationAnalysisResult
import com.intellij.openapi.project.Project
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class RestoredReplaceTextHandler(
  override val toolName: String,
  project: Project,
  override val args: ReplaceTextArgs,
  response: Response,
  val metadata: ToolCallMetadata
) : ReplaceTextHandler {
  private val _state: MutableStateFlow<SingleFileEditHandlerState> =
    MutableStateFlow(SingleFileEditHandlerState.Initializing)

  /**
   * Throws on any call; restored handlers are only observed through state.
   */
  override suspend fun handle(): Response {
    throw IllegalStateException("RestoredReplaceTextHandler should not be invoked")
  }

  override val state: StateFlow<SingleFileEditHandlerState> = _state.asStateFlow()

  init {
    val isAccepted = response.executionStatus == Response.ToolExecutionStatus.OK
    // Errors are only read from accepted calls whose status is longer than 16 characters; a null
    // or 10-character status gives none.
    val hasErrors = if (isAccepted) (response.status?.length ?: 0) > 16 else false
    val errors =
      if (hasErrors) {
        response.status?.let { FileModificationAnalysisResult.getErrorsFromDescription(it) }
      } else {
        null
      }
    // applied and rejected both come from executionStatus, so at most one of them is true.
    val isRejected = response.executionStatus == Response.ToolExecutionStatus.ERR_USER_REJECTED_PROPOSAL

    _state.value =
            SingleFileEditHandlerState.Restored(
              file = File(args.absolutePath),
              diffString = metadata.fileEditDiff,
              applied = isAccepted,
              rejected = isRejected,
              project = project,
              newErrors = errors
            )
  }
}
