/*
 * Splits a C or C++ text range into tokens, one for each advance() call, after reset() has set the
 * buffer, bounds and starting state. A small state tracks where the lexer is within a line. A
 * newline inside whitespace sets LINE_START, and a '#' at LINE_START sets AFTER_HASH. An include,
 * include_next or import directive name then sets AFTER_INCLUDE, so that a following <...> or
 * "..." becomes a header path. Any other non-comment token sets NORMAL, while comments and
 * whitespace without a newline leave the state unchanged. C++ keywords, raw strings and digit
 * separators apply only when cxx is true.
 */
package com.android.altlang.cpp.lexer

import com.intellij.lexer.FlexLexer
import com.intellij.psi.TokenType
import com.intellij.psi.tree.IElementType

/**
 * The C/C++ lexer that [CxxLexer] adapts (the generated lexer's grammar is not in the sources, so it is written here):
 * comments, preprocessor directives (`#`, the directive's name, an include's header path), keywords of C, and of C++
 * when [cxx] is set, identifiers, numbers, string and character literals (with their prefixes and C++ raw strings),
 * brackets, commas, semicolons and operators. The token types come from [types].
 */
class _CxxLexer(private val types: TokenTypes, private val cxx: Boolean) : FlexLexer {
  /** The token types the lexer hands out. */
  interface TokenTypes {
    fun lineComment(): IElementType
    fun blockComment(): IElementType
    fun directive(): IElementType
    fun headerPath(): IElementType
    fun keyword(): IElementType
    fun identifier(): IElementType
    fun number(): IElementType
    fun string(): IElementType
    fun character(): IElementType
    fun hash(): IElementType
    fun operator(): IElementType
    fun lparen(): IElementType
    fun rparen(): IElementType
    fun lbrace(): IElementType
    fun rbrace(): IElementType
    fun lbracket(): IElementType
    fun rbracket(): IElementType
    fun comma(): IElementType
    fun semicolon(): IElementType
  }

  private var buffer: CharSequence = ""
  private var end = 0
  /**
   * start marks the current token's first character; pos is one past its last and is also the
   * token end.
   */
  private var start = 0
  private var pos = 0
  /**
   * Starting at LINE_START lets a '#' at offset 0 open a directive.
   */
  private var state = LINE_START

  override fun yybegin(state: Int) {
    this.state = state
  }

  override fun yystate(): Int = state

  override fun getTokenStart(): Int = start

  override fun getTokenEnd(): Int = pos

  override fun reset(buf: CharSequence, start: Int, end: Int, initialState: Int) {
    buffer = buf
    this.start = start
    pos = start
    this.end = end
    // Restoring initialState lets lexing resume mid-file inside a directive context.
    state = initialState
  }

  /**
   * Returns NUL at or past end, so lookahead such as at(pos + 1) needs no separate bounds check.
   */
  private fun at(i: Int): Char = if (i < end) buffer[i] else '\u0000'

  override fun advance(): IElementType? {
    start = pos
    if (pos >= end) return null
    val c = at(pos)
    if (c.isWhitespace()) {
      while (pos < end && at(pos).isWhitespace()) {
        if (at(pos) == '\n') state = LINE_START
        pos++
      }
      return TokenType.WHITE_SPACE
    }
    // Stops before the newline, so the newline lands in whitespace and resets the state to
    // LINE_START.
    if (c == '/' && at(pos + 1) == '/') {
      while (pos < end && at(pos) != '\n') pos++
      return types.lineComment()
    }
    if (c == '/' && at(pos + 1) == '*') {
      pos += 2
      while (pos < end && !(at(pos) == '*' && at(pos + 1) == '/')) pos++
      pos = minOf(end, pos + 2)
      return types.blockComment()
    }
    // The state is saved before being set to NORMAL, so any other token ends a hash or include
    // context.
    val previous = state
    state = NORMAL
    if (c == '#') {
      pos++
      if (previous == LINE_START) state = AFTER_HASH
      return types.hash()
    }
    if (previous == AFTER_HASH && c.isJavaIdentifierStart()) {
      val name = word()
      // For "#include <a.h>": hash, whitespace, then "include" gives directive and AFTER_INCLUDE.
      // The whitespace keeps that state, and "<a.h>" then becomes headerPath.
      state = if (name == "include" || name == "include_next" || name == "import") AFTER_INCLUDE else NORMAL
      return types.directive()
    }
    if (previous == AFTER_INCLUDE && (c == '<' || c == '"')) {
      val close = if (c == '<') '>' else '"'
      pos++
      while (pos < end && at(pos) != close && at(pos) != '\n') pos++
      if (at(pos) == close) pos++
      return types.headerPath()
    }
    if (c.isJavaIdentifierStart()) {
      // Checked before word(), so u8"x" or L'c' becomes one literal instead of an identifier.
      val prefixEnd = literalPrefixEnd()
      if (prefixEnd > 0) {
        pos = prefixEnd
        return quoted()
      }
      val name = word()
      return if (name in C_KEYWORDS || (cxx && name in CXX_KEYWORDS)) types.keyword() else types.identifier()
    }
    if (c.isDigit() || (c == '.' && at(pos + 1).isDigit())) {
      pos++
      while (pos < end) {
        val d = at(pos)
        // In C++, 1'000 stays one number, but only when a letter or digit follows the quote.
        if (d.isLetterOrDigit() || d == '.' || d == '_' || (cxx && d == '\'' && at(pos + 1).isLetterOrDigit())) pos++
        else if ((d == '+' || d == '-') && at(pos - 1).lowercaseChar() in "ep") pos++
        else break
      }
      return types.number()
    }
    if (c == '"' || c == '\'') return quoted()
    pos++
    return when (c) {
      '(' -> types.lparen()
      ')' -> types.rparen()
      '{' -> types.lbrace()
      '}' -> types.rbrace()
      '[' -> types.lbracket()
      ']' -> types.rbracket()
      ',' -> types.comma()
      ';' -> types.semicolon()
      else -> {
        if (c !in OPERATOR_CHARS) return TokenType.BAD_CHARACTER
        while (pos < end && at(pos) in OPERATOR_CHARS && !(at(pos) == '/' && at(pos + 1) in "/*")) pos++
        types.operator()
      }
    }
  }

  private fun word(): String {
    val from = pos
    while (pos < end && at(pos).isJavaIdentifierPart()) pos++
    return buffer.subSequence(from, pos).toString()
  }

  /** The end of a string or character literal's prefix (`L`, `u8`, `u`, `U`, and `R` for C++ raw strings) at the
   *  current position, or 0 when no literal starts here. */
  private fun literalPrefixEnd(): Int {
    // PREFIXES lists longer prefixes first, so "u8R" is tried before "u8" and "u". Prefixes ending
    // in R are skipped unless cxx is set, and they only match a double quote.
    for (prefix in PREFIXES) {
      if (!cxx && prefix.endsWith("R")) continue
      if (buffer.regionMatches(pos, prefix, end) && (at(pos + prefix.length) == '"' || (!prefix.endsWith("R") && at(pos + prefix.length) == '\''))) {
        return pos + prefix.length
      }
    }
    return 0
  }

  /**
   * Checks the length against limit first, so the indexing never reads past the range.
   */
  private fun CharSequence.regionMatches(at: Int, text: String, limit: Int): Boolean =
    at + text.length <= limit && (text.indices).all { this[at + it] == text[it] }

  /** A quoted literal at the current position (after its prefix); a raw string when the prefix ends in `R`. */
  private fun quoted(): IElementType {
    val quote = at(pos)
    // Raw only when a prefix ending in R was consumed in this token. In R"xy(a)"b)xy" the
    // delimiter is xy and the closing text is )xy".
    if (quote == '"' && pos > start && at(pos - 1) == 'R') {
      val open = pos + 1
      var paren = open
      // The delimiter scan stops at '(' or a newline, whichever comes first.
      while (paren < end && at(paren) != '(' && at(paren) != '\n') paren++
      val closing = ")" + buffer.subSequence(open, paren) + "\""
      pos = paren + 1
      // Without the closing text, the raw string runs to end.
      while (pos < end && !buffer.regionMatches(pos, closing, end)) pos++
      pos = minOf(end, pos + closing.length)
      return types.string()
    }
    pos++
    while (pos < end && at(pos) != quote && at(pos) != '\n') {
      // A backslash skips the next character, so \" does not close the literal.
      if (at(pos) == '\\' && pos + 1 < end) pos++
      pos++
    }
    // An unclosed literal ends before the newline without consuming it.
    if (at(pos) == quote) pos++
    return if (quote == '\'') types.character() else types.string()
  }

  companion object {
    /**
     * yystate() returns these values, so relexing can restart in the matching context.
     */
    const val LINE_START = 0
    const val NORMAL = 1
    const val AFTER_HASH = 2
    const val AFTER_INCLUDE = 3

    private val PREFIXES = listOf("u8R", "LR", "uR", "UR", "R", "u8", "L", "u", "U")
    private const val OPERATOR_CHARS = "+-*/%=<>!&|^~?:.#@\\"

    private val C_KEYWORDS = setOf(
      "auto", "break", "case", "char", "const", "continue", "default", "do", "double", "else", "enum", "extern", "float",
      "for", "goto", "if", "inline", "int", "long", "register", "restrict", "return", "short", "signed", "sizeof",
      "static", "struct", "switch", "typedef", "union", "unsigned", "void", "volatile", "while", "_Alignas", "_Alignof",
      "_Atomic", "_Bool", "_Complex", "_Generic", "_Imaginary", "_Noreturn", "_Static_assert", "_Thread_local")

    private val CXX_KEYWORDS = setOf(
      "alignas", "alignof", "and", "and_eq", "asm", "bitand", "bitor", "bool", "catch", "char8_t", "char16_t",
      "char32_t", "class", "co_await", "co_return", "co_yield", "compl", "concept", "consteval", "constexpr", "constinit",
      "const_cast", "decltype", "delete", "dynamic_cast", "explicit", "export", "false", "friend", "mutable", "namespace",
      "new", "noexcept", "not", "not_eq", "nullptr", "operator", "or", "or_eq", "private", "protected", "public",
      "reinterpret_cast", "requires", "static_assert", "static_cast", "template", "this", "thread_local", "throw", "true",
      "try", "typeid", "typename", "using", "virtual", "wchar_t", "xor", "xor_eq", "override", "final")
  }
}
