package com.android.altlang.clangd.lsp

import java.nio.file.Files
import java.nio.file.Path

/**
 * Produces the default clangd `.clang-tidy` configuration.
 *
 * The generated content has two parts:
 *  - A `Diagnostics: ClangTidy: Add: [...]` block listing the default diagnostic check globs.
 *  - An `If: PathExclude: [...]` block that excludes any directory with an authored
 *    project-scope `.clang-tidy`, so the defaults do not apply to files inside it.
 */
object ClangdTidyDefaults {

  /** clangd `.clang-tidy` file name. */
  const val CLANG_TIDY_FILE_NAME: String = ".clang-tidy"

  internal const val DEFAULT_CHECKS_RESOURCE: String = "/clang-tidy-defaults.txt"

  /**
   * The backslash entry never matches in practice, because callers convert backslashes to forward
   * slashes before escaping.
   */
  private const val REGEX_METACHARACTERS = ".+*?()[]{}^\$|\\"

  /**
   * Static default checks list, loaded from [DEFAULT_CHECKS_RESOURCE] (a plain UTF-8 text
   * file, one check name per line, `#` comments and blank lines ignored).
   */
  val DEFAULT_CHECKS: List<String> by lazy { loadCheckList(DEFAULT_CHECKS_RESOURCE) }

  /** Parses a UTF-8 text resource as a list of clang-tidy check names. Visible for tests. */
  internal fun loadCheckList(resourcePath: String): List<String> {
    // The leading slash resolves from the classpath root. A missing resource throws
    // IllegalStateException on first access of DEFAULT_CHECKS.
    val stream = ClangdTidyDefaults::class.java.getResourceAsStream(resourcePath)
      ?: error("Missing clang-tidy defaults resource: $resourcePath")
    // useLines closes the stream even when reading fails.
    return stream.bufferedReader(Charsets.UTF_8).useLines { lines ->
      lines.map { it.trim() }
        .filter { it.isNotEmpty() && !it.startsWith("#") }
        .toList()
    }
  }

  /**
   * Computes the set of directories to exclude from automatic clang-tidy linting — directories
   * containing a developer-authored project-scope `.clang-tidy`.
   *
   * For each entry in [projectTidyFiles], if the entry is a `.clang-tidy` file its parent
   * directory is excluded; if it already identifies a directory, that directory itself is
   * excluded. Real (symlink-resolved) forms of each excluded directory are recorded as well, so
   * that exclusion matches whether paths are given in real or symlinked form.
   *
   * @param contentRoots project content roots.
   * @param projectTidyFiles paths of authored `.clang-tidy` files collected from the project.
   */
  fun computeExcludedDirectories(
    contentRoots: Iterable<Path>,
    projectTidyFiles: Iterable<Path>,
  ): List<Path> = computeExcludedDirectories(contentRoots, projectTidyFiles) { dir ->
    Files.isRegularFile(dir.resolve(CLANG_TIDY_FILE_NAME))
  }

  /** Test-friendly variant that injects the per-directory `.clang-tidy` existence probe. */
  internal fun computeExcludedDirectories(
    contentRoots: Iterable<Path>,
    projectTidyFiles: Iterable<Path>,
    hasTidyFileInDir: (Path) -> Boolean,
  ): List<Path> {
    // A set keeps each directory once when its lexical and real forms are equal. Insertion order
    // does not matter because the result is sorted.
    val excluded = LinkedHashSet<Path>()

    fun record(dir: Path) {
      val normalized = dir.toAbsolutePath().normalize()
      excluded.add(normalized)
      // Also exclude the symlink-resolved form so paths reported in either form match.
      runCatching { normalized.toRealPath().normalize() }.getOrNull()?.let { excluded.add(it) }
    }

    // 1. Always exclude the directory of any pre-existing authored `.clang-tidy`, whether the
    //    entry is the file itself or an already-known directory.
    for (tidy in projectTidyFiles) {
      val normalized = tidy.toAbsolutePath().normalize()
      // Any entry not named `.clang-tidy` is taken as the directory itself.
      val dir = if (normalized.fileName?.toString() == CLANG_TIDY_FILE_NAME) {
        normalized.parent
      } else {
        normalized
      }
      // A filesystem root has no parent, so a `.clang-tidy` directly under it adds nothing here.
      if (dir != null) {
        record(dir)
      }
      // When an authored .clang-tidy is located via a symlinked segment, the real containing
      // directory must also be excluded.
      val tidyReal = runCatching { normalized.toRealPath().normalize() }.getOrNull()
      // toRealPath throws for paths that do not exist, so for those only the lexical form is
      // recorded.
      if (tidyReal != null) {
        val realDir = if (tidyReal.fileName?.toString() == CLANG_TIDY_FILE_NAME) tidyReal.parent else tidyReal
        if (realDir != null) excluded.add(realDir)
      }
    }

    // 2. For each content root, exclude every ancestor (inclusive) that contains an authored
    //    `.clang-tidy`, walking up from both the lexical and the symlink-resolved root.
    for (root in contentRoots) {
      val normalizedRoot = root.toAbsolutePath().normalize()
      val rootsToWalk = buildList {
        add(normalizedRoot)
        val realRoot = runCatching { normalizedRoot.toRealPath().normalize() }.getOrNull()
        // The real root is walked only when it differs from the lexical one, which avoids probing
        // the same ancestors twice.
        if (realRoot != null && realRoot != normalizedRoot) add(realRoot)
      }
      for (start in rootsToWalk) {
        var current: Path? = start
        // The walk runs up to and including the filesystem root.
        while (current != null) {
          if (hasTidyFileInDir(current)) {
            record(current)
          }
          current = current.parent
        }
      }
    }

    // Stable ordering for deterministic .clang-tidy output.
    return excluded.sortedBy { it.toString().replace('\\', '/') }
  }

  /**
   * Converts an absolute directory path into the clangd `PathExclude` pattern that matches the
   * directory's subtree. The pattern is single-quoted and forward-slash delimited.
   *
   * Apostrophes in the path are escaped using the YAML single-quoted escape (`''`). Regex
   * metacharacters are backslash-escaped so that literal directory names containing
   * characters like `[`, `.`, `+`, etc. are matched verbatim.
   */
  fun toPathExcludePattern(dir: Path): String =
    toPathExcludePatternFromPathString(dir.toAbsolutePath().normalize().toString())

  internal fun toPathExcludePatternFromPathString(rawPath: String): String {
    // Trimming the trailing slash turns `/` into an empty string, and `C:\foo\` into `C:/foo`.
    val forwardSlashed = rawPath.replace('\\', '/').trimEnd('/')
    // An empty path means the root, so the pattern excludes everything.
    if (forwardSlashed.isEmpty()) return "'/.*'"
    val escaped = buildString(forwardSlashed.length + 8) {
      for (ch in forwardSlashed) {
        when {
          // Inside YAML single quotes, backslashes are literal, so regex escapes reach clangd
          // unchanged. Only `'` needs doubling.
          ch == '\'' -> append("''")  // YAML single-quoted apostrophe escape
          ch in REGEX_METACHARACTERS -> {
            append('\\')
            append(ch)
          }
          else -> append(ch)
        }
      }
    }
    // For example, `/src/it's.d` becomes `'/src/it''s\.d/.*'`.
    return "'$escaped/.*'"
  }

  /**
   * Builds the `.clang-tidy` YAML content. Emits an `If: PathExclude:` block listing
   * each entry in [excludedDirectories] (matching the subtree beneath)
   * and a `Diagnostics: ClangTidy: Add: [...]` block listing [checks]. The `If` block is omitted
   * when [excludedDirectories] is empty. Returns an empty string when [checks] is empty.
   */
  @JvmOverloads
  fun buildConfigYaml(
    excludedDirectories: Collection<Path>,
    checks: List<String> = DEFAULT_CHECKS,
  ): String {
    // With no checks, the If block is dropped as well.
    if (checks.isEmpty()) return ""
    // Distinct paths can render the same pattern, such as a relative and an absolute form of one
    // directory.
    val patterns = excludedDirectories.map(::toPathExcludePattern).distinct()
    val yaml = buildString {
      if (patterns.isNotEmpty()) {
        append("If:\n")
        append("  PathExclude: [")
        append(patterns.joinToString(", "))
        append("]\n")
      }
      append("Diagnostics:\n")
      append("  ClangTidy:\n")
      append("    Add: [")
      // Check names are emitted unquoted, exactly as loaded.
      append(checks.joinToString(", "))
      append("]\n")
    }
    return yaml
  }
}
