package com.google.aiplugin.agents.tools.execute

import com.google.aiplugin.agents.ToolHandlerWithApproval
import com.jediterm.terminal.TtyConnector
import kotlinx.coroutines.flow.StateFlow

/**
 * State of a [RunShellCommandHandler] execution, either active or restored.
 */
sealed interface RunShellStateProvider : ToolHandlerWithApproval {

  val status: StateFlow<Status>

  /** Reads:**/
  val command: String

  val directory: String

  val description: String

  val interactive: Boolean

  val uiState: MutableMap<String, Any>


  interface Active : RunShellStateProvider {

    /** Reads:**/
    val ttyConnector: StateFlow<TtyConnector?>

    // TODO errors?
    /** Reads:**/
    val approvalRationale: String?


    /** Writes:**/
    fun cancel()

    /** Stops waiting for the command: its output so far is the answer. */
    fun stopWaiting()
  }


  interface Restored : RunShellStateProvider {

    /** Reads:**/
    val output: String
  }
}
