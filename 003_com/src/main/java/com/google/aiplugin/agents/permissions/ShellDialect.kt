package com.google.aiplugin.agents.permissions

/** The syntax a shell command is written in: POSIX sh, PowerShell or the Windows command prompt. */
enum class ShellDialect {
  SH,
  POWER_SHELL,
  CMD,
}
