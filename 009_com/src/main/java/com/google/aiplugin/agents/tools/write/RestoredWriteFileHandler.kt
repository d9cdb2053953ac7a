/*
 * Restores a write-file tool call the same way: the state moves from Initializing to Restored
 * during construction, so collectors only ever see Restored, and the handler is never meant to
 * run.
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

class RestoredWriteFileHandler(
  override val tool: Tool<*>, // which tool this handler is for
  val project: Project,
  override val args: WriteFileToolArgs, // model generated args
  val response: Response,
  val metadata: ToolCallMetadata,
) : WriteFileHandler {
  private val _state = MutableStateFlow<SingleFileEditHandlerState>(SingleFileEditHandlerState.Initializing)
  override val state: StateFlow<SingleFileEditHandlerState> = _state.asStateFlow()
  /**
   * The inherited approvalProvider casts this context's userApprovalProvider and is null when that
   * provider is not a SettableApprovalProvider.
   */
  override val context: ToolContext = ToolContext(project)

  init {
    val applied = response.status == "file was written"
    _state.value = SingleFileEditHandlerState.Restored(File(args.absolutePath), metadata.fileEditDiff, applied, project)
  }

  override suspend fun handle(): Response {
    error("RestoredWriteFileHandler should not be invoked")
  }
}
