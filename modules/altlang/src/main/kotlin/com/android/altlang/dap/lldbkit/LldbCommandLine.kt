package com.android.altlang.dap.lldbkit

/** LLDB's command-line words: a word with blanks, quotes or backslashes is written in double quotes, escaped. */
object LldbCommandLine {
  private val PLAIN = Regex("[^\\s\"'`\\\\]+")

  fun quote(word: String): String =
    if (PLAIN.matches(word)) word else "\"" + word.replace("\\", "\\\\").replace("\"", "\\\"") + "\""

  /** Splits [line] into its words, undoing [quote]. */
  fun split(line: String): List<String> {
    val words = mutableListOf<String>()
    val word = StringBuilder()
    var inWord = false
    var quote: Char? = null
    var i = 0
    while (i < line.length) {
      val c = line[i]
      when {
        quote != null && c == '\\' && quote == '"' && i + 1 < line.length -> word.append(line[++i])
        quote != null && c == quote -> quote = null
        quote != null -> word.append(c)
        c == '"' || c == '\'' -> { quote = c; inWord = true }
        c.isWhitespace() -> { if (inWord) words += word.toString(); word.clear(); inWord = false }
        else -> { word.append(c); inWord = true }
      }
      i++
    }
    if (inWord) words += word.toString()
    return words
  }
}
