package com.android.altlang.dap.lldbkit

/**
 * The symbol settings that LLDB command lines make: `settings set|append target.exec-search-paths ...`,
 * `settings set|append target.debug-file-search-paths ...` and `target symbols add <file>`. A `set` replaces the
 * earlier values; paths may be double-quoted.
 */
data class LldbSettings(
  val execSearchPaths: List<String>,
  val debugFileSearchPaths: List<String>,
  val symbolFiles: List<String>,
) {
  companion object {
    private val TOKEN = Regex("\"([^\"]*)\"|(\\S+)")

    fun parse(lines: List<String>): LldbSettings {
      val exec = mutableListOf<String>()
      val debug = mutableListOf<String>()
      val symbols = mutableListOf<String>()
      for (line in lines) {
        val words = TOKEN.findAll(line.trim()).map { it.groupValues[1].ifEmpty { it.groupValues[2] } }.toList()
        when {
          words.size >= 3 && words[0] == "settings" && words[1] in setOf("set", "append") -> {
            val target = when (words[2]) {
              "target.exec-search-paths" -> exec
              "target.debug-file-search-paths" -> debug
              else -> continue
            }
            if (words[1] == "set") target.clear()
            target += words.drop(3)
          }
          words.size >= 4 && words[0] == "target" && words[1] == "symbols" && words[2] == "add" -> symbols += words.drop(3)
        }
      }
      return LldbSettings(exec, debug, symbols)
    }
  }
}
