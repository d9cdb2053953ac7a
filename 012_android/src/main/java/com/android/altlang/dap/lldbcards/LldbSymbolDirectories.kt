package com.android.altlang.dap.lldbcards

import com.android.altlang.dap.lldbdapkit.LldbDap
import com.android.altlang.dap.lldbkit.LldbCommand
import com.android.altlang.dap.lldbkit.LldbCommands
import com.android.altlang.dap.lldbkit.LldbSettings

/**
 * LLDB's symbol-file search list, managed as the `target.debug-file-search-paths` lines of a
 * command list: the directories are read from those lines and written back as one command.
 * Other lines pass through untouched.
 */
object LldbSymbolDirectories {

  /** Phase whose commands carry the managed search paths. */
  val PHASE_KEY: String = LldbDap.Keys.INIT_COMMANDS.name

  /** LLDB setting carrying the symbol-search list. */
  const val SETTING = "target.debug-file-search-paths"

  // Setting verbs that change the search list.
  private val OWNED_VERBS = setOf("set", "append", "clear")

  /** True when [line] is a mutating `target.debug-file-search-paths` command this feature owns. */
  fun ownsLine(line: String): Boolean {
    // Lines LldbCommands does not recognize as a setting command are never owned, so they pass
    // through rewrite untouched.
    val setting = LldbCommands.recognize(line) as? LldbCommand.Setting ?: return false
    return setting.name == SETTING && setting.verb in OWNED_VERBS
  }

  /** The search paths set by the owned lines in [lines]. */
  fun parseDirectories(lines: List<String>): List<String> =
    LldbSettings.parse(lines.filter(::ownsLine)).debugFileSearchPaths

  /**
   * Rewrite [lines] so the owned lines are replaced by one command setting [directories], placed
   * where the first owned line was, or appended when there was none. When no command is produced
   * the owned lines are just removed. Other lines keep their order.
   */
  fun rewrite(lines: List<String>, directories: List<String>): List<String> {
    // The index is taken in the original list. Every line before it is foreign, so it also equals
    // the count of foreign lines that precede it, which lets it index into `foreign` below.
    val firstManaged = lines.indexOfFirst(::ownsLine)
    val foreign = lines.filterNot(::ownsLine)
    // When no command is produced for these directories, the owned lines are simply dropped.
    val setFirst = LldbCommands.debugFileSearchPathStrings(directories) ?: return foreign
    if (firstManaged < 0) return foreign + setFirst
    // For example, lines [a, S1, b, S2] with S1 and S2 owned give firstManaged 1 and foreign [a,
    // b], so the result is [a, cmd, b].
    return foreign.subList(0, firstManaged) + setFirst + foreign.subList(firstManaged, foreign.size)
  }
}
