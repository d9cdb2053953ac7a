package com.android.altlang.dap.lldbkit

/** Reads and writes the LLDB commands that launch templates carry. */
object LldbCommands {
  private const val DEBUG_FILE_SEARCH_PATHS = "target.debug-file-search-paths"

  /** The command [line] is, or null when it is none this kit knows. */
  fun recognize(line: String): LldbCommand? {
    val words = LldbCommandLine.split(line.trim())
    if (words.size >= 3 && words[0] == "settings") return LldbCommand.Setting(words[1], words[2], words.drop(3))
    return null
  }

  /** One command setting LLDB's symbol search directories to [directories]; null for none. */
  fun debugFileSearchPathStrings(directories: List<String>): List<String>? =
    if (directories.isEmpty()) null
    else listOf((listOf("settings", "set", DEBUG_FILE_SEARCH_PATHS) + directories.map(LldbCommandLine::quote)).joinToString(" "))
}
