/*
 * Rebuilds a replace-text tool call from a stored response and its metadata for display only: the
 * constructor sets the state straight to Restored, and handle() always throws.
 */
package com.google.aiplugin.agents.tools.write

import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolCallMetadata
import com.google.aiplugin.agents.tools.ToolContext
import com.intellij.openapi.project.Project

import java.io.File

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class RestoredReplaceTextHandler(
  override val tool: Tool<*>,
  val project: Project,
  override val args: ReplaceTextArgs,
  val response: Response,
  val metadata: ToolCallMetadata,
) : ReplaceTextHandler {

  private val _state = MutableStateFlow<SingleFileEditHandlerState>(SingleFileEditHandlerState.Initializing)
  override val state: StateFlow<SingleFileEditHandlerState> = _state.asStateFlow()
  override val context: ToolContext = ToolContext(project)
  
  init {
    // The edit counts as applied only when the stored status equals "file was written" exactly;
    // any other status, including differently worded success text, gives false.
    val applied = response.status == "file was written"
    _state.value = SingleFileEditHandlerState.Restored(File(args.absolutePath), metadata.fileEditDiff, applied, project) 
  }

  override suspend fun handle(): Response {
    error("RestoredReplaceTextHandler should not be invoked")
  }
}
