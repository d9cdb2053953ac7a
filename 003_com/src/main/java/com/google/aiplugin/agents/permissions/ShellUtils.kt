package com.google.aiplugin.agents.permissions

/** Helpers for reading shell commands that the permission rules check. */
object ShellUtils {
  /** Variables that change which programs or libraries run, or how a shell starts. */
  private val SENSITIVE_ENV_VARS =
    setOf(
      "PATH", "LD_PRELOAD", "LD_LIBRARY_PATH", "LD_AUDIT", "PYTHONPATH", "PYTHONSTARTUP", "NODE_OPTIONS", "BASH_ENV",
      "ENV", "PROMPT_COMMAND", "IFS", "SHELLOPTS", "JAVA_TOOL_OPTIONS", "CLASSPATH", "PERL5OPT", "RUBYOPT",
      "GIT_SSH_COMMAND", "PATHEXT", "COMSPEC", "PSMODULEPATH",
    )

  /**
   * Whether setting [name] could change what later commands run: a known variable, or any
   * `DYLD_` one. Names are matched ignoring case in PowerShell and cmd, where `$env:` and `%`
   * forms are accepted too.
   */
  fun isSensitiveEnvVar(name: String, shellDialect: ShellDialect): Boolean {
    var varName = name.trim()
    if (shellDialect != ShellDialect.SH) {
      if (varName.lowercase().startsWith("\$env:")) varName = varName.substring(5)
      varName = varName.trim('%').uppercase()
    }
    return varName in SENSITIVE_ENV_VARS || varName.startsWith("DYLD_")
  }

  /**
   * The program's name as rules name it: without its folder and, for PowerShell and cmd, without
   * an `.exe`/`.cmd`/`.bat` ending and in lower case.
   */
  fun normalizeCommandName(command: String, shellDialect: ShellDialect): String {
    val name = command.substringAfterLast('/').let { if (shellDialect == ShellDialect.SH) it else it.substringAfterLast('\\') }
    return if (shellDialect == ShellDialect.SH) name else name.lowercase().removeSuffix(".exe").removeSuffix(".cmd").removeSuffix(".bat")
  }
}
