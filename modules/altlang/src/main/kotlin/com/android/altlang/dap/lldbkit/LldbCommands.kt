package com.android.altlang.dap.lldbkit

/** Reads and writes the LLDB commands that launch templates carry. */
object LldbCommands {
  private const val DEBUG_FILE_SEARCH_PATHS = "target.debug-file-search-paths"

  /** The command [line] is, or null when it is none this kit knows. */
  fun recognize(line: String): LldbCommand? {
    val words = LldbCommandLine.split(line.trim())
    if (words.size >= 3 && words[0] == "settings") return LldbCommand.Setting(words[1], words[2], words.drop(3))
    if (words.size >= 2 && words[0] == "target" && words[1] == "create") {
      // The file is the last word that is no option and no option's value.
      val options = setOf("-r", "--remote-file", "-a", "--arch", "-s", "--symfile", "-p", "--platform", "-c", "--core")
      val rest = words.drop(2)
      return LldbCommand.TargetCreate(rest.filterIndexed { i, w -> !w.startsWith("-") && (i == 0 || rest[i - 1] !in options) }.lastOrNull())
    }
    if (words.size >= 2 && words[0] == "process" && words[1] == "launch") return LldbCommand.ProcessLaunch(words.drop(2))
    if (words.size >= 4 && words.take(4) == listOf("target", "modules", "search-paths", "add")) {
      return LldbCommand.TargetModulesSearchPathsAdd(words.drop(4).chunked(2).filter { it.size == 2 }.map { it[0] to it[1] })
    }
    return null
  }

  /** One command mapping each device path prefix of [pairs] to its local folder; none for no pairs. */
  fun moduleSearchPaths(pairs: List<Pair<String, java.nio.file.Path>>): List<String> =
    if (pairs.isEmpty()) emptyList()
    else listOf((listOf("target", "modules", "search-paths", "add") + pairs.flatMap { (from, to) -> listOf(from, to.toString()) }.map(LldbCommandLine::quote)).joinToString(" "))

  /** One command setting LLDB's symbol search directories to [directories]; null for none. */
  fun debugFileSearchPathStrings(directories: List<String>): List<String>? =
    if (directories.isEmpty()) null
    else listOf((listOf("settings", "set", DEBUG_FILE_SEARCH_PATHS) + directories.map(LldbCommandLine::quote)).joinToString(" "))
}
