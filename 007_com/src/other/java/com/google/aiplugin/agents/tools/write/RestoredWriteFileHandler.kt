/*
 * Recreates a finished write-file call from its args and stored response. Construction publishes
 * one Restored state carrying the path and the full text, and handle throws.
 */
package com.google.aiplugin.agents.tools.write

import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.tools.ToolContext
import com.intellij.openapi.project.Project
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class RestoredWriteFileHandler(
  override val tool: Tool<*>,
  val project: Project,
  val args: WriteFileToolArgs,
  val response: Response,
) : WriteFileHandler {
  private val _state =
    MutableStateFlow<SingleFileEditHandlerState>(SingleFileEditHandlerState.Initializing)
  override val state: StateFlow<SingleFileEditHandlerState> = _state.asStateFlow()
  override val context = ToolContext(project)

  init {
    // Same rule as replace-text: applied only for the exact status "file was written".
    val applied = response.status == "file was written"
    _state.value =
      SingleFileEditHandlerState.Restored(args.absolutePath, args.text, applied, project)
  }

  /**
   * error throws IllegalStateException, so callers must only read state here.
   */
  override suspend fun handle(): Response =
    error("RestoredWriteFileHandler should not be invoked")
}
