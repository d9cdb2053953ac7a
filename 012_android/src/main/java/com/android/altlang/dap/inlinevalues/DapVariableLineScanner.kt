package com.android.altlang.dap.inlinevalues

import com.android.altlang.dap.core.session.ext.DapInlineValues
import com.intellij.openapi.application.runReadActionBlocking
import com.intellij.openapi.diagnostic.ControlFlowException
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.DefaultLanguageHighlighterColors
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileTypes.SyntaxHighlighter
import com.intellij.openapi.fileTypes.SyntaxHighlighterFactory
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.util.Key
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.tree.IElementType
import java.util.concurrent.CancellationException
import org.jetbrains.annotations.VisibleForTesting

/**
 * PSI-free [DapInlineValues] backed by the file's own syntax-highlighting lexer and a per-document
 * cached `name -> lines` index.
 *
 * [linesFor] answers the inline-values engine's "which lines does this variable occur on?" query from
 * that index without dereferencing any PSI element. It works for every language with a
 * `SyntaxHighlighter`: the lexer already knows the language's identifier tokens, and
 * `getTokenHighlights` tells string/comment tokens apart from code (a token that highlights as a
 * string or comment contributes nothing). Files without a syntax highlighter fall back to plain
 * identifier matching; [linesFor] returns nothing only when the file has no document.
 */
internal object DapVariableLineScanner : DapInlineValues {
  /** Lines on either side of the current execution point that inline values are collected from. */
  const val SCAN_RADIUS_LINES: Int = 60
  private const val MAX_SCAN_RADIUS: Int = 500
  private const val MAX_LINES_PER_NAME: Int = 200

  private val log = Logger.getInstance(DapVariableLineScanner::class.java)

  /**
   * The lookbehind stops a match from starting inside a longer word or after a digit: findAll over
   * "9abc" yields nothing, not "abc".
   */
  private val IDENTIFIER = Regex("(?<![\\p{L}\\p{Nd}_\$])[\\p{L}_\$][\\p{L}\\p{Nd}_\$]*")

  private val EXCLUDED_HIGHLIGHTS: Set<TextAttributesKey> =
    setOf(
      DefaultLanguageHighlighterColors.STRING,
      DefaultLanguageHighlighterColors.LINE_COMMENT,
      DefaultLanguageHighlighterColors.BLOCK_COMMENT,
      DefaultLanguageHighlighterColors.DOC_COMMENT,
    )

  private val INDEX_KEY: Key<CachedIndex> = Key.create("dap.inline.variable.index")
  private val cacheLock = Any()

  override fun linesFor(file: VirtualFile, name: String, anchorLine: Int): List<Int> =
    linesFor(file, name, anchorLine, SCAN_RADIUS_LINES)

  /**
   * @param anchorLine 0-based anchor line; only occurrence lines within `anchorLine ± radius` are
   *   returned.
   */
  fun linesFor(file: VirtualFile, name: String, anchorLine: Int, radius: Int): List<Int> {
    // Only a whole identifier is accepted; a name such as "a.b" or "x[0]" gets no lines.
    if (name.isEmpty() || !IDENTIFIER.matches(name)) return emptyList()
    // A negative radius becomes 0 and returns only occurrences on the anchor line.
    val radius = radius.coerceIn(0, MAX_SCAN_RADIUS)

    val snapshot =
      runReadActionBlocking {
        // The document and highlighter are captured under the read lock; the index is built from
        // the immutable text after the lock is released.
        val document = FileDocumentManager.getInstance().getDocument(file) ?: return@runReadActionBlocking null
        val stamp = document.modificationStamp
        val cached = document.getUserData(INDEX_KEY)
        if (cached != null && cached.stamp == stamp) {
          // Built under this exact document content: reuse it.
          DocumentSnapshot(document, stamp, text = null, highlighter = null, cachedByName = cached.byName)
        } else {
          val highlighter =
            runCatching { SyntaxHighlighterFactory.getSyntaxHighlighter(file.fileType, null, file) }.getOrNull()
          DocumentSnapshot(document, stamp, document.immutableCharSequence, highlighter, cachedByName = null)
        }
      } ?: return emptyList()
    val byName = indexFor(snapshot)

    val allLines = byName[name] ?: return emptyList()
    val lo = anchorLine - radius
    val hi = anchorLine + radius
    val out = ArrayList<Int>()
    for (line in allLines) {
      if (line in lo..hi) {
        out += line
        // Lines are ascending, so the cap keeps the lowest in-range lines.
        if (out.size >= MAX_LINES_PER_NAME) break
      }
    }
    return out
  }

  /** `name -> ascending occurrence lines` for [snapshot], rebuilt only when the document changes. */
  private fun indexFor(snapshot: DocumentSnapshot): Map<String, IntArray> {
    snapshot.cachedByName?.let { return it }
    val document = snapshot.document
    val stamp = snapshot.stamp
    // A snapshot is built with null text only when it also has a cached index, which the line
    // above already returned.
    val text = snapshot.text ?: return emptyMap()
    synchronized(cacheLock) {
      val cached = document.getUserData(INDEX_KEY)
      // Another caller may have stored an index for this stamp since the snapshot was taken.
      if (cached != null && cached.stamp == stamp) return cached.byName
    }
    // Built outside the lock so lexing never blocks other callers; concurrent callers may each
    // build the same index.
    val byName = buildIndex(text, snapshot.highlighter)
    synchronized(cacheLock) {
      val existing = document.getUserData(INDEX_KEY)
      // Never replace an index built from newer content with one from older content.
      if (existing == null || existing.stamp <= stamp) {
        document.putUserData(INDEX_KEY, CachedIndex(stamp, byName))
      }
    }
    return byName
  }

  private class DocumentSnapshot(
    val document: Document,
    val stamp: Long,
    val text: CharSequence?,
    val highlighter: SyntaxHighlighter?,
    val cachedByName: Map<String, IntArray>?,
  )

  private class CachedIndex(val stamp: Long, val byName: Map<String, IntArray>)

  /**
   * Builds the `name -> ascending occurrence lines` map for [text].
   *
   * When [highlighter] is non-null the text is lexed with it and string/comment tokens are skipped;
   * otherwise (no highlighter, or the highlighter throws) identifiers are located with [IDENTIFIER]
   * directly, without string/comment filtering, a best-effort fallback rather than a crash.
   *
   * Test-visible so the filtering can be exercised without a file type.
   */
  @VisibleForTesting
  fun buildIndex(text: CharSequence, highlighter: SyntaxHighlighter?): Map<String, IntArray> {
    if (highlighter == null) return indexIdentifiers(text, highlighter = null)
    return try {
      indexIdentifiers(text, highlighter)
    } catch (e: Exception) {
      // Cancellation must keep propagating rather than being logged and hidden by the fallback.
      if (e is ControlFlowException || e is CancellationException) throw e
      log.warn(
        "${highlighter.javaClass.name} failed while indexing inline values; falling back to word boundaries",
        e,
      )
      indexIdentifiers(text, highlighter = null)
    }
  }

  /**
   * Lexes [text] with [highlighter] (the language's own `SyntaxHighlighter`) and records every
   * identifier-shaped token that does not highlight as a string or comment. When [highlighter] is
   * null this degrades to a plain [IDENTIFIER] match over the whole text (no string/comment filtering).
   */
  private fun indexIdentifiers(text: CharSequence, highlighter: SyntaxHighlighter?): Map<String, IntArray> {
    val lineOf = LineTracker(text)
    val byName = LinkedHashMap<String, MutableList<Int>>()
    if (highlighter != null) {
      val lexer = highlighter.highlightingLexer
      // Memoize the per-token "is string/comment" decision by token type: the same IElementType
      // can recur for many tokens.
      val excludedByType = HashMap<IElementType, Boolean>()
      var n = 0
      lexer.start(text)
      while (true) {
        // Checks for cancellation once every 1024 tokens.
        if (((++n) and 0x3FF) == 0) ProgressManager.checkCanceled()
        val type = lexer.tokenType ?: break
        val start = lexer.tokenStart
        val end = lexer.tokenEnd
        if (end > start) {
          val token = text.subSequence(start, end)
          // Keywords are identifier-shaped too, so they are recorded unless they highlight as
          // string or comment.
          if (IDENTIFIER.matches(token) && !excludedByType.getOrPut(type) { isStringOrComment(highlighter.getTokenHighlights(type)) }) {
            // A lexer whose tokens go backwards makes LineTracker throw, which lands in the
            // fallback in buildIndex.
            recordIdentifier(byName, lineOf, token, start)
          }
        }
        lexer.advance()
      }
    } else {
      for (match in IDENTIFIER.findAll(text)) {
        recordIdentifier(byName, lineOf, match.value, match.range.first)
      }
    }
    return byName.mapValues { (_, lines) -> lines.toIntArray() }
  }

  private fun isStringOrComment(keys: Array<TextAttributesKey>): Boolean =
    keys.any { walksTo(it, EXCLUDED_HIGHLIGHTS) }

  /**
   * Follows the fallback chain, so a language key that falls back to STRING counts as a string.
   */
  private fun walksTo(start: TextAttributesKey, targets: Set<TextAttributesKey>): Boolean {
    var cur: TextAttributesKey? = start
    while (cur != null) {
      if (cur in targets) return true
      cur = cur.fallbackAttributeKey
    }
    return false
  }

  private fun recordIdentifier(
    byName: MutableMap<String, MutableList<Int>>,
    lineOf: LineTracker,
    token: CharSequence,
    offset: Int,
  ) {
    val lines = byName.getOrPut(token.toString()) { ArrayList() }
    val line = lineOf.lineAt(offset)
    if (lines.lastOrNull() != line) lines.add(line)
  }

  /**
   * Maps character offsets to 0-based lines for offsets queried in non-decreasing order (a lexer
   * walks the document forward), so the line number advances incrementally instead of re-scanning
   * the text from the start for every token.
   */
  private class LineTracker(private val text: CharSequence) {
    private var cursor = 0
    private var line = 0

    fun lineAt(offset: Int): Int {
      val target = offset.coerceIn(0, text.length)
      // Offsets queried out of order throw IllegalStateException.
      check(target >= cursor) { "LineTracker requires non-decreasing offsets: $target < $cursor" }
      while (cursor < target) {
        // Only '\n' advances the line count.
        if (text[cursor] == '\n') line++
        cursor++
      }
      return line
    }
  }
}
