package com.android.altlang.dap.lldbkit

/** An LLDB command line, as [LldbCommands.recognize] reads it. */
sealed interface LldbCommand {
  /** `settings <verb> <name> [values...]`. */
  data class Setting(val verb: String, val name: String, val values: List<String>) : LldbCommand

  /** `target create [options] <file>`. */
  data class TargetCreate(val file: String?) : LldbCommand

  /** `process launch [options] [-- args]`. */
  data class ProcessLaunch(val words: List<String>) : LldbCommand

  /** `target modules search-paths add <from> <to> [<from> <to>...]`. */
  data class TargetModulesSearchPathsAdd(val pairs: List<Pair<String, String>>) : LldbCommand
}
