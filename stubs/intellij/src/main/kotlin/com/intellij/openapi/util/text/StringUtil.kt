// Stand-in for the IntelliJ Platform's com.intellij.openapi.util.text.StringUtil.
package com.intellij.openapi.util.text

object StringUtil {
  @JvmStatic fun isEmpty(s: String?): Boolean = s.isNullOrEmpty()

  /** The first [maxLength] characters of [text], with "..." after them when it is cut and [appendEllipsis]. */
  @JvmStatic
  fun first(text: String, maxLength: Int, appendEllipsis: Boolean): String =
    if (text.length <= maxLength) text else text.substring(0, maxLength) + if (appendEllipsis) "..." else ""

  /** [word] as it reads for [count] things: with an "s" ("es" after s, x, ch or sh) unless [count] is 1. */
  @JvmStatic
  fun pluralize(word: String, count: Int): String =
    if (count == 1) word else if (Regex("(s|x|ch|sh)$").containsMatchIn(word)) word + "es" else word + "s"

  /** [str] with each [ch] preceded by a backslash. */
  @JvmStatic fun escapeChar(str: String, ch: Char): String = str.replace(ch.toString(), "\\$ch")

  /** Each word of [s] with its first letter in upper case, e.g. "device local" gives "Device Local". */
  @JvmStatic
  fun toTitleCase(s: String): String =
    buildString(s.length) {
      var startOfWord = true
      for (c in s) {
        append(if (startOfWord && c.isLetter()) c.uppercaseChar() else c)
        startOfWord = !c.isLetterOrDigit() && c != '\''
      }
    }

  /** [text] without [prefix] at its start, or [text] when it does not start with it. */
  @JvmStatic
  fun trimStart(text: String, prefix: String): String = text.removePrefix(prefix)

  fun containsLineBreak(text: CharSequence): Boolean = text.any { it == '\n' || it == '\r' }

  /** [text] without its mnemonic markers: '&' and '_' before a letter (a doubled one stays as one). */
  @JvmStatic
  fun removeMnemonic(text: String): String = Regex("([&_])(.)").replace(text) { m ->
    if (m.groupValues[2] == m.groupValues[1]) m.groupValues[1] else m.groupValues[2]
  }

  /** [text] cut to [maxLength] characters with "…" in the middle, keeping its last [suffixLength] characters. */
  @JvmStatic
  fun shortenTextWithEllipsis(text: String, maxLength: Int, suffixLength: Int): String {
    if (text.length <= maxLength) return text
    val prefixLength = (maxLength - suffixLength - 1).coerceAtLeast(0)
    return text.take(prefixLength) + "…" + text.takeLast(suffixLength)
  }

  /** [millis] as its non-zero units, largest first, e.g. 62_500 as "1 m 2 s 500 ms"; 0 as "0 ms". */
  @JvmStatic
  fun formatDuration(millis: Long): String {
    val units = listOf("d" to 86_400_000L, "h" to 3_600_000L, "m" to 60_000L, "s" to 1_000L, "ms" to 1L)
    var rest = millis
    return units.mapNotNull { (name, size) -> (rest / size).also { rest %= size }.takeIf { it > 0 }?.let { "$it $name" } }
      .joinToString(" ").ifEmpty { "0 ms" }
  }
}
