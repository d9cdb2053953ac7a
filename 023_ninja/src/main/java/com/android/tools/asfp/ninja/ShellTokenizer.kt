package com.android.tools.asfp.ninja

import java.io.IOException
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path

/**
 * POSIX-style shell tokenizer for raw cmd strings (single + double quotes,
 * backslash escapes).
 *
 * Also exposes [tokenizeWithRsp] which expands `@<path>` response-file
 * references, preferring the raw file copies it is given.
 */
object ShellTokenizer {

  /** Tokenize a shell command string, honouring quotes and backslash escapes. */
  fun tokenize(command: String): List<String> {
    val out = ArrayList<String>()
    val current = StringBuilder()
    // Kept apart from current so that an empty quoted string still yields a token: `a '' b` gives
    // ["a", "", "b"].
    var tokenActive = false
    var i = 0
    val n = command.length
    while (i < n) {
      val ch = command[i]
      when (ch) {
        '\'' -> {
          tokenActive = true
          // Single quotes take everything literally up to the next quote, so backslashes inside
          // are not escapes.
          val end = command.indexOf('\'', i + 1)
          if (end < 0) {
            // Unterminated quote — consume to end.
            current.append(command, i + 1, n)
            i = n
          } else {
            current.append(command, i + 1, end)
            i = end + 1
          }
        }
        '"' -> {
          tokenActive = true
          i++
          while (i < n && command[i] != '"') {
            val c = command[i]
            if (c == '\\' && i + 1 < n) {
              // Inside double quotes, backslash only escapes a small set.
              val next = command[i + 1]
              when (next) {
                '"', '\\', '$', '`' -> {
                  current.append(next)
                  i += 2
                }
                '\n' -> {
                  i += 2 // line continuation
                }
                else -> {
                  // Any other escaped character keeps its backslash; the character itself is
                  // appended on the next pass.
                  current.append(c)
                  i++
                }
              }
            } else {
              current.append(c)
              i++
            }
          }
          // An unterminated double quote runs to the end of the command.
          if (i < n && command[i] == '"') i++
        }
        '\\' -> {
          tokenActive = true
          if (i + 1 < n) {
            val next = command[i + 1]
            if (next == '\n') {
              i += 2 // line continuation
            } else {
              current.append(next)
              i += 2
            }
          } else {
            // Trailing backslash is kept literally.
            current.append(ch)
            i++
          }
        }
        ' ', '\t', '\n', '\r' -> {
          if (tokenActive) {
            out.add(current.toString())
            current.setLength(0)
            tokenActive = false
          }
          i++
        }
        else -> {
          tokenActive = true
          current.append(ch)
          i++
        }
      }
    }
    if (tokenActive) out.add(current.toString())
    return out
  }

  /**
   * Like [tokenize] but expands `@<path>` tokens by reading the raw .rsp copy
   * from [baseDir] and concatenating its tokens in place.
   */
  fun tokenizeWithRsp(
    command: String,
    rawFileCopies: Map<String, String>,
    baseDir: Path,
  ): List<String> = tokenizeWithRsp(command, rawFileCopies, baseDir, HashMap())

  /**
   * Like [tokenizeWithRsp] but reuses [rspCache] entries so the same response
   * file is read and tokenized only once across many call sites.
   */
  fun tokenizeWithRsp(
    command: String,
    rawFileCopies: Map<String, String>,
    baseDir: Path,
    rspCache: MutableMap<String, List<String>>,
  ): List<String> {
    val tokens = tokenize(command)
    val out = ArrayList<String>(tokens.size + 8)
    for (t in tokens) {
      // Empty tokens from `''` or `""` are dropped here, unlike in tokenize.
      if (t.isEmpty()) continue
      if (t.startsWith("@") && t.length > 1) {
        val rspTarget = t.substring(1)
        // Without a raw copy, the referenced path itself is read.
        val rawFile = rawFileCopies[rspTarget] ?: rspTarget
        val expanded = loadRspTokens(rawFile, rspTarget, baseDir, rspCache)
        // A missing or unreadable response file leaves the `@` token in place verbatim.
        if (expanded != null) {
          out.addAll(expanded)
          continue
        }
      }
      out.add(t)
    }
    return out
  }

  private fun loadRspTokens(
    rawSource: String,
    rspTarget: String,
    baseDir: Path,
    rspCache: MutableMap<String, List<String>>,
  ): List<String>? {
    // Keyed by the raw-copy path, so a file found through the rspTarget fallback is cached under
    // rawSource. Misses and read failures are never cached and are retried on every call.
    val cached = rspCache[rawSource]
    if (cached != null) return cached
    val candidate = baseDir.resolve(rawSource)
    val file = when {
      Files.isRegularFile(candidate) -> candidate
      else -> baseDir.resolve(rspTarget).takeIf { Files.isRegularFile(it) }
    } ?: return null
    return try {
      val content = Files.readString(file, StandardCharsets.UTF_8)
      // Response file contents go through plain tokenize, so `@` references nested in them stay
      // literal.
      tokenize(content).also { toks -> rspCache[rawSource] = toks }
    } catch (e: IOException) {
      null
    }
  }
}
