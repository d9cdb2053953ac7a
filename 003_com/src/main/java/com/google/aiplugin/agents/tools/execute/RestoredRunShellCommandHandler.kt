package com.google.aiplugin.agents.tools.execute

import com.google.aiplugin.agents.DefaultToolStateWithApproval
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolHandlerWithApproval
import com.google.aiplugin.agents.ToolStateWithApproval
import com.google.aiplugin.agents.tools.UserApprovalProvider
import com.google.gson.Gson
import com.intellij.openapi.project.Project
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Handler for `run_shell_command` tool execution, restored from a saved response.
 */
class RestoredRunShellCommandHandler(
  val tool: Tool<*>,
  val project: Project,
  val args: RunShellCommandArgs,
  val response: Response,
) : ToolHandlerWithApproval, RunShellStateProvider.Restored {

  override val command: String = args.command
  override val directory: String = args.directory
  override val description: String = args.description
  override val interactive: Boolean = args.interactive
  override val uiState: MutableMap<String, Any> = ConcurrentHashMap()

  /**
   * Internal mutable state flow.
   */
  private val _state =
    MutableStateFlow(DefaultToolStateWithApproval())

  /**
   * Exposes the current state of the handler.
   */
  override val state: StateFlow<ToolStateWithApproval> = _state.asStateFlow()

  override val status: StateFlow<Status>
  override val output: String
  init {
    // Explicitly set the approval state for restored handlers.
    _state.value = DefaultToolStateWithApproval(
      approvalStatus = if (response.executionStatus == Response.ToolExecutionStatus.ERR_USER_REJECTED_PROPOSAL) {
        UserApprovalProvider.ApprovalStatus.Rejected
      } else {
        UserApprovalProvider.ApprovalStatus.ManuallyApproved
      }
    )

    var statusValue = Status.Unknown
    var outputValue = ""
    val rawJson = response.status
    if (rawJson != null && rawJson.trimStart().startsWith("{")) {
      try {
        val result = Gson().fromJson(rawJson, RunShellCommandResult::class.java)

        // Restore output from stdout
        val outputBuilder = StringBuilder()
        outputBuilder.append(result.stdout)
        // Note: stderr is usually empty since we merge into stdout via PTY, but we should include it if present.
        if (result.stderr.isNotBlank() && !isSpecialValue(result.stderr)) {
          outputBuilder.append("\n").append(result.stderr)
        }
        outputValue = outputBuilder.toString()

        // Restore status from exit code
        val exitCode = result.exitCode
        statusValue = when (exitCode) {
          "0" -> Status.FinishedSuccessfully
          "(none)" -> Status.Interrupted
          else -> Status.FinishedWithErrors
        }
      } catch (e: Exception) {
        // Unparsable, fall back to raw status and unknown status
        outputValue = rawJson // Keep as much data as possible
      }
    } else {
      outputValue = rawJson ?: ""
    }

    status = MutableStateFlow(statusValue).asStateFlow()
    output = outputValue
  }

  override suspend fun handle(): Response {
    error("RestoredRunShellCommandHandler should not be invoked")
  }

}
