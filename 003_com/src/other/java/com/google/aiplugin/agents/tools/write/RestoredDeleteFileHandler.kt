package com.google.aiplugin.agents.tools.write

import com.google.aiplugin.agents.Response
import com.intellij.openapi.project.Project
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class RestoredDeleteFileHandler(
  override val toolName: String,
  val project: Project,
  override val args: DeleteFileArgs,
  val response: Response
) : DeleteFileHandler {
  private val _state: MutableStateFlow<SingleFileEditHandlerState> =
    MutableStateFlow(SingleFileEditHandlerState.Initializing)
  /**
   * A restored handler only replays a finished call, so running it again is an error.
   */
  override suspend fun handle(): Response {
    throw IllegalStateException("RestoredDeleteFileHandler should not be invoked")
  }

  override val state: StateFlow<SingleFileEditHandlerState> = _state.asStateFlow()

  /**
   * Runs after both flows exist, so observers never see Initializing. A delete keeps no diff, so
   * fileDiff is null.
   */
  init {
    val isAccepted = response.executionStatus == Response.ToolExecutionStatus.OK
    // Any status other than OK or a user rejection leaves both flags false.
    val isRejected = response.executionStatus == Response.ToolExecutionStatus.ERR_USER_REJECTED_PROPOSAL

    _state.value =
            SingleFileEditHandlerState.Restored(
              file = File(args.absolutePath),
              fileDiff = null,
              accepted = isAccepted,
              rejected = isRejected,
              project = project
            )
  }
}
