/*
 * Recreates a finished replace-text call from its args and stored response without touching the
 * file. The state moves from Initializing to Restored during construction, and handle must not be
 * called.
 */
package com.google.aiplugin.agents.tools.write

import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.tools.ToolContext
import com.intellij.openapi.project.Project
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class RestoredReplaceTextHandler(
  override val tool: Tool<*>,
  val project: Project,
  val args: ReplaceTextArgs,
  val response: Response,
) : ReplaceTextHandler {
  private val _state =
    MutableStateFlow<SingleFileEditHandlerState>(SingleFileEditHandlerState.Initializing)
  override val state: StateFlow<SingleFileEditHandlerState> = _state.asStateFlow()
  override val context = ToolContext(project)

  init {
    // Applied only when the stored status is exactly "file was written"; any other status gives
    // false.
    val applied = response.status == "file was written"
    _state.value =
      SingleFileEditHandlerState.Restored(args.absolutePath, null, applied, project)
  }

  override suspend fun handle(): Response = error("RestoredReplaceTextHandler should not be invoked")
}
