/*
 * Rebuilds the outcome of a write-file call from history. init reads the response and metadata
 * once and replaces Initializing with a Restored state that holds the diff, the applied and
 * rejected flags and any errors parsed from the status.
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

class RestoredWriteFileHandler(
  override val toolName: String,
  project: Project,
  override val args: WriteFileToolArgs,
  response: Response,
  val metadata: ToolCallMetadata
) : WriteFileHandler {
  private val _state: MutableStateFlow<SingleFileEditHandlerState> =
    MutableStateFlow(SingleFileEditHandlerState.Initializing)
  /**
   * Always throws, since a restored write is shown, not executed again.
   */
  override suspend fun handle(): Response = throw IllegalStateException("RestoredWriteFileHandler should not be invoked")

  override val state: StateFlow<SingleFileEditHandlerState> = _state.asStateFlow()

  init {
    val isAccepted = response.executionStatus == Response.ToolExecutionStatus.OK
    // A null status, or one of 16 characters or fewer, yields no errors; a rejected or failed call
    // skips parsing even when its status is long.
    val hasErrors = if (isAccepted) (response.status?.length ?: 0) > 16 else false
    val errors =
      if (hasErrors) {
        response.status?.let { FileModificationAnalysisResult.getErrorsFromDescription(it) }
      } else {
        null
      }
    // A status that is neither OK nor a user rejection restores with both flags false.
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
