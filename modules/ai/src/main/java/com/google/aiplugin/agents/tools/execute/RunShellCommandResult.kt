package com.google.aiplugin.agents.tools.execute

/** What a run_shell_command call returns to the model (as JSON), and what a restored call reads back. */
data class RunShellCommandResult(
  val command: String,
  val directory: String,
  val stdout: String,
  val stderr: String,
  val error: String,
  val exitCode: String,
  val signal: String,
  val backgroundPids: String,
  val processGroupPgid: String,
)
