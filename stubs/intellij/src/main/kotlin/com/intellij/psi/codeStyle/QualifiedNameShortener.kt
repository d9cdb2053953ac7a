// Part of the host stand-in: shortens qualified class names (`a.b.C` to `C`) in a range of a Java or Kotlin file's text,
// as the IDE's reference shortening does (ShortenReferencesFacility, JavaCodeStyleManager), from the text alone: a
// name whose simple name no import or other shortened name of the file already takes is shortened, and its class is
// to be imported (unless it is in the file's package or a default import covers it).
package com.intellij.psi.codeStyle

internal object QualifiedNameShortener {
  private val QUALIFIED = Regex("""(?<![\w.])((?:[a-z_][\w]*\.)+)([A-Z]\w*)""")
  private val IMPORT = Regex("""^\s*import\s+(?:static\s+)?([\w.]+)(?:\s+as\s+(\w+))?""", RegexOption.MULTILINE)

  /** The text with the names in [from] until [to] shortened, and the classes to import. */
  fun shorten(text: String, from: Int, to: Int, packageName: String, defaultPackages: List<String>): Pair<String, List<String>> {
    val taken = mutableMapOf<String, String>()
    IMPORT.findAll(text).forEach { m -> taken[m.groupValues[2].ifEmpty { m.groupValues[1].substringAfterLast('.') }] = m.groupValues[1] }
    val masked = mask(text)
    val toImport = mutableListOf<String>()
    val edits = mutableListOf<Pair<IntRange, String>>()
    for (m in QUALIFIED.findAll(masked.substring(0, to.coerceAtMost(text.length)), from.coerceAtLeast(0))) {
      val lineStart = text.lastIndexOf('\n', m.range.first) + 1
      if (Regex("""^\s*(import|package)\b""").containsMatchIn(text.substring(lineStart, m.range.first))) continue
      val pkg = m.groupValues[1].removeSuffix(".")
      val short = m.groupValues[2]
      val fq = "$pkg.$short"
      val owner = taken[short]
      if (owner != null && owner != fq) continue
      if (owner == null) {
        taken[short] = fq
        if (pkg != packageName && pkg !in defaultPackages) toImport += fq
      }
      edits += m.range to short
    }
    var result = text
    for ((range, short) in edits.asReversed()) result = result.replaceRange(range, short)
    return result to toImport
  }

  /** The text with comments and the insides of string literals blanked (same length). */
  private fun mask(text: String): String {
    val b = StringBuilder(text)
    var i = 0
    while (i < text.length) {
      val end = when {
        text.startsWith("//", i) -> text.indexOf('\n', i).let { if (it < 0) text.length else it }
        text.startsWith("/*", i) -> text.indexOf("*/", i + 2).let { if (it < 0) text.length else it + 2 }
        text[i] == '"' -> { var e = i + 1; while (e < text.length && text[e] != '"' && text[e] != '\n') e += if (text[e] == '\\') 2 else 1; minOf(e + 1, text.length) }
        else -> { i++; continue }
      }
      for (k in i until end) if (b[k] != '\n') b[k] = ' '
      i = end
    }
    return b.toString()
  }
}
