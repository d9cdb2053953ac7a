package com.android.altlang.dap.lldbkit

/** An LLDB command line, as [LldbCommands.recognize] reads it. */
sealed interface LldbCommand {
  /** `settings <verb> <name> [values...]`. */
  data class Setting(val verb: String, val name: String, val values: List<String>) : LldbCommand
}
