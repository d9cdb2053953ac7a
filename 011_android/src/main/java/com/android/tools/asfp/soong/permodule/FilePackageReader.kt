package com.android.tools.asfp.soong.permodule

import java.io.IOException
import java.nio.file.Files
import java.nio.file.InvalidPathException
import java.nio.file.Path

/**
 * Reads the declared package of a source file with a line scanner. A file's first recognized
 * `package` statement wins; a file with a declaration before any package statement, or with no
 * package statement at all, is the default package (""); a file that can't be read is unknown (null).
 */
class FilePackageReader(
  private val buildTop: Path,
  private val threads: Int = 8,
) : PackageReader {

  override fun packageOf(file: Path): String? = try {
    Files.newBufferedReader(buildTop.resolve(file)).use { reader ->
      val scanner = Scanner()
      // The first non-null result from feed wins. At end of file, finish yields a pending
      // qualifier or "".
      reader.lineSequence().firstNotNullOfOrNull(scanner::feed) ?: scanner.finish()
    }
  } catch (_: IOException) {
    null
  } catch (_: InvalidPathException) {
    null
  }

  override fun packagesOf(files: Collection<Path>): Map<Path, String?> = mapFiles(files, threads = threads, process = ::packageOf)

  /** Per-line state machine: strips comments and string literals, folds the package qualifier. */
  private class Scanner {
    private var inBlockComment = false
    private val text = StringBuilder()

    /** The package qualifier when a [PACKAGE] qualifier closes on [line]; "" when a declaration
     * keyword comes first — the default package; null to keep scanning. */
    fun feed(line: String): String? {
      var i = 0
      while (i < line.length) {
        val c = line[i]
        when {
          inBlockComment -> if (c == '*' && line.startsWith("*/", i)) { inBlockComment = false; i++ }
          c == '/' && line.startsWith("//", i) -> break
          c == '/' && line.startsWith("/*", i) -> { inBlockComment = true; i++ }
          c == '"' -> {
            i++
            while (i < line.length && line[i] != '"') i += if (line[i] == '\\') 2 else 1
            text.append("\"\"") // keep word boundaries around the literal
          }
          else -> text.append(c)
        }
        i++
      }
      // The newline keeps joined lines apart, so they satisfy the \s anchors and separators in the
      // regexes.
      text.append('\n')
      PACKAGE.find(text)?.let { pkg ->
        // While nothing or a '.' follows the qualifier, it may continue on a later line.
        val rest = text.substring(pkg.range.last + 1).trimStart()
        // With "package a" then ".b;", the first line returns null and the second yields "a.b".
        return if (rest.isEmpty() || rest.startsWith('.')) null else pkg.name()
      }
      // This is reached only while no package statement has matched yet.
      if (DECLARATION.containsMatchIn(text)) return ""
      return null
    }

    fun finish(): String = PACKAGE.find(text)?.name() ?: ""

    private fun MatchResult.name() = groupValues[1].replace("`", "").replace(Regex("\\s"), "")
  }

  private companion object {
    /**
     * A leading `package` statement. The `(?:^|[\s;])` anchor rejects qualifiers mid-line: in
     * `x.package.foo`, `package` is preceded by `.`; after `;` on the same line it's real. In-qualifier
     * whitespace (`package a . b;`, `` package `a` . `b` .x; ``) is stripped.
     */
    val PACKAGE = Regex("""(?:^|[\s;])package\s+([\w`]+(?:\s*\.\s*[\w`]+)*)""")

    /**
     * A declaration keyword: reaching one before any `package` keyword means the file is in the default
     * package. The `(?:^|[\s;{}])` anchor rejects the same qualifier-boundary look-alikes as [PACKAGE]
     * (`x.class.getName()`).
     */
    val DECLARATION = Regex(
      """(?:^|[\s;{}])(?:import|class|interface|enum|record|object|fun|val|var|typealias)\s""")
  }
}
