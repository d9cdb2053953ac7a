/*
 * A read-only handler for a delete-file call replayed from history: it never runs and exposes a
 * single Restored state built from the saved response.
 */
package com.google.aiplugin.agents.tools.write

import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.tools.ToolContext
import com.intellij.openapi.project.Project
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class RestoredDeleteFileHandler(
  override val tool: Tool<*>,
  val project: Project,
  override val args: DeleteFileArgs,
  val response: Response
) : DeleteFileHandler {
  private val _state: MutableStateFlow<SingleFileEditHandlerState> =
    MutableStateFlow(SingleFileEditHandlerState.Initializing)
  /**
   * Throws on any call, so callers must only read state from a restored handler.
   */
  override suspend fun handle(): Response {
    throw IllegalStateException("RestoredDeleteFileHandler should not be invoked")
  }

  override val state: StateFlow<SingleFileEditHandlerState> = _state.asStateFlow()
  /**
   * The context is rebuilt from the project alone.
   */
  override val context: ToolContext = ToolContext(project)

  /**
   * Runs after both flows exist, so observers never see Initializing. A delete keeps no diff, so
   * diff is null.
   */
  init {
    // Only status OK marks the deletion as applied; any other status, including a user rejection,
    // restores as not applied.
    val isAccepted = response.executionStatus == Response.ToolExecutionStatus.OK
    _state.value =
            SingleFileEditHandlerState.Restored(
              file = File(args.absolutePath),
              diff = null,
              applied = isAccepted,
              project = project
            )
  }
}
