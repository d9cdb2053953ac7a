/*
 * A recursive-descent parser over one string with a single cursor, pos, that every method advances
 * past what it consumed. parseFile reads top-level definitions until the text ends, while
 * properties, expr and operand read nested values. skipSpace runs before each token, so whitespace
 * and comments are ignored anywhere. Every node records the offsets it spans. Errors throw
 * IllegalArgumentException carrying the line where parsing stopped.
 */
package com.android.altlang.soong.psi

/**
 * Reads Blueprint (Android.bp): `name = expr`, `name += expr` and `type { prop: expr, ... }` definitions; values are
 * "strings", integers, true/false, variable names, [lists], { maps } and `+` concatenations; // and /* */ comments.
 */
internal class BlueprintParser(private val text: String) {
  private var pos = 0

  fun parseFile(): List<BlueprintElement> {
    val definitions = mutableListOf<BlueprintElement>()
    while (true) {
      skipSpace()
      if (pos >= text.length) return definitions
      val start = pos
      val name = ident()
      skipSpace()
      definitions += when {
        text.startsWith("+=", pos) -> { pos += 2; val value = expr(); BlueprintAssignment(name, value, true, start, pos) }
        peek() == '=' -> { pos++; val value = expr(); BlueprintAssignment(name, value, false, start, pos) }
        peek() == '{' -> {
          // mapStart keeps the offset of '{'; pos moves past it before properties reads, and both
          // the map and the module end after the closing brace.
          val mapStart = pos++
          val map = BlueprintMapExpr(properties('}'), mapStart, pos)
          BlueprintModuleDef(name, map, start, pos)
        }
        else -> fail("'=' or '{'")
      }
    }
  }

  private fun properties(close: Char): List<BlueprintProperty> {
    val props = mutableListOf<BlueprintProperty>()
    while (true) {
      skipSpace()
      // An empty map, or a trailing comma before the closing char, ends the loop here.
      if (peek() == close) { pos++; return props }
      val start = pos
      val name = ident()
      skipSpace()
      // Either ':' or '=' separates a property's name from its value.
      if (peek() != ':' && peek() != '=') fail("':'")
      pos++
      val value = expr()
      props += BlueprintProperty(name, value, start, pos)
      skipSpace()
      // After a value only ',' or the closing char may follow; the closing char is left for the
      // check at the top of the loop.
      when (peek()) {
        ',' -> pos++
        close -> {}
        else -> fail("',' or '$close'")
      }
    }
  }

  private fun expr(): BlueprintExpr {
    skipSpace()
    val start = pos
    val operands = mutableListOf(operand())
    while (true) {
      val save = pos
      skipSpace()
      // The lookahead rewinds to save, so trailing whitespace is not counted in the span, and a
      // '+=' is not taken as a concatenation.
      if (peek() != '+' || text.startsWith("+=", pos)) { pos = save; break }
      pos++
      operands += operand()
    }
    // A single operand is returned as itself; for "a" + b a concat of two operands spans from the
    // first quote to the end of b.
    return operands.singleOrNull() ?: BlueprintConcatExpr(operands, start, pos)
  }

  private fun operand(): BlueprintExpr {
    skipSpace()
    val start = pos
    return when (val c = peek()) {
      '"', '`' -> BlueprintStringLiteral(string(c), start, pos)
      '[' -> {
        pos++
        val items = mutableListOf<BlueprintExpr>()
        while (true) {
          skipSpace()
          if (peek() == ']') { pos++; break }
          items += expr()
          skipSpace()
          when (peek()) { ',' -> pos++; ']' -> {}; else -> fail("',' or ']'") }
        }
        BlueprintListExpr(items, start, pos)
      }
      '{' -> { pos++; BlueprintMapExpr(properties('}'), start, pos) }
      else -> when {
        // Integers are an optional leading '-' followed by digits; for example -12 becomes -12L.
        c == '-' || c?.isDigit() == true -> {
          pos++
          while (peek()?.isDigit() == true) pos++
          BlueprintIntLiteral(text.substring(start, pos).toLong(), start, pos)
        }
        else -> {
          // ident consumes the name; its token offsets give the text, and true or false become
          // booleans.
          val name = ident().let { text.substring(it.startOffset, it.endOffset) }
          when (name) {
            "true", "false" -> BlueprintBoolLiteral(name == "true", start, pos)
            else -> BlueprintVariableRef(name, start, pos)
          }
        }
      }
    }
  }

  private fun string(quote: Char): String {
    pos++
    val value = StringBuilder()
    while (true) {
      // getOrNull is null past the end, so an unclosed string fails; pos can then end beyond the
      // text.
      val c = text.getOrNull(pos++) ?: fail("end of string")
      when {
        c == quote -> return value.toString()
        // Only double-quoted strings take escapes: n and t become controls and any other escaped
        // char is kept, so \" yields a quote. Backtick strings stay raw.
        c == '\\' && quote == '"' -> value.append(
          when (val e = text.getOrNull(pos++) ?: fail("escape")) { 'n' -> '\n'; 't' -> '\t'; else -> e }
        )
        else -> value.append(c)
      }
    }
  }

  private fun ident(): BlueprintToken {
    val start = pos
    while (peek()?.let { it.isLetterOrDigit() || it == '_' } == true) pos++
    if (pos == start) fail("a name")
    return BlueprintToken(start, pos)
  }

  private fun skipSpace() {
    while (pos < text.length) {
      when {
        text[pos].isWhitespace() -> pos++
        text.startsWith("//", pos) -> pos = text.indexOf('\n', pos).let { if (it < 0) text.length else it }
        text.startsWith("/*", pos) -> pos = text.indexOf("*/", pos + 2).let { if (it < 0) text.length else it + 2 }
        else -> return
      }
    }
  }

  private fun peek(): Char? = text.getOrNull(pos)

  private fun fail(expected: String): Nothing {
    // The line is one plus the newlines before pos; coerceAtMost covers a pos past the end, as
    // string can leave it.
    val line = text.substring(0, pos.coerceAtMost(text.length)).count { it == '\n' } + 1
    throw IllegalArgumentException("Android.bp:$line: expected $expected")
  }
}
