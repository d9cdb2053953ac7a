package com.google.aiplugin.agents.tools.execute

import com.google.aiplugin.agents.tools.ToolArgument
import kotlinx.serialization.Serializable

/** The arguments of a run_shell_command call, as its handlers and the chat's terminal view read them. */
@Serializable
data class RunShellCommandArgs(
  @ToolArgument("The command line to run") val command: String,
  @ToolArgument("The directory to run it in (absolute); empty for the project's folder") val directory: String = "",
  @ToolArgument("A short description of what the command does, shown to the user") val description: String = "",
  @ToolArgument("Whether the command needs an interactive terminal") val interactive: Boolean = false,
  val shell: String = "",
)
