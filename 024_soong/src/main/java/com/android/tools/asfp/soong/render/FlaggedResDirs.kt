package com.android.tools.asfp.soong.render

import java.nio.file.Files
import java.nio.file.Path

/**
 * Expands `flag(NAME)` / `flag(!NAME)` override directories directly inside a module's res dir.
 *
 * The expansion is ordered LOWEST priority first: negated dirs (`flag(!NAME)`), then the base
 * `res` path, then positive dirs (`flag(NAME)`). Each group is sorted by flag name.
 */
object FlaggedResDirs {

  // flag(NAME) enabled, flag(!NAME) disabled.
  private val FLAGGED_DIR_REGEX = Regex("^flag\\((!?)([A-Za-z0-9_.-]+)\\)$")

  /** Ordered base res dirs for a module's `res` path. */
  data class Expansion(
    // Dirs whose flag is negated (`flag(!NAME)`).
    val negated: List<Path>,
    // The base `res` path.
    val base: Path,
    // Dirs whose flag is positive (`flag(NAME)`).
    val positive: List<Path>,
  ) {
    /** Ordered res dirs LOWEST priority first. */
    fun lowToHigh(): List<Path> = negated + listOf(base) + positive
  }

  /**
   * Returns the `flag(NAME)` / `flag(!NAME)` directories directly under `resDir`, ordered by flag
   * name. Listing errors are ignored.
   */
  fun expand(resDir: Path): Expansion {
    // A missing or non-directory res path expands to the base alone, so lowToHigh() is just
    // [resDir].
    if (!Files.isDirectory(resDir)) return Expansion(emptyList(), resDir, emptyList())
    val negated = mutableListOf<Pair<String, Path>>()
    val positive = mutableListOf<Pair<String, Path>>()
    // Listing errors are swallowed, but dirs collected before a failure are still returned, so the
    // result may be partial.
    runCatching {
      Files.newDirectoryStream(resDir).use { stream ->
        for (child in stream) {
          if (!Files.isDirectory(child)) continue
          val match = FLAGGED_DIR_REGEX.matchEntire(child.fileName.toString()) ?: continue
          // Group 1 is always either empty or "!", so this test fully separates the two groups.
          val isNegated = match.groupValues[1] == "!"
          val flagName = match.groupValues[2]
          if (isNegated) negated += flagName to child else positive += flagName to child
        }
      }
    }
    // Flag names sort in plain String order, so "B" comes before "a".
    return Expansion(
      negated = negated.sortedBy { it.first }.map { it.second },
      base = resDir,
      positive = positive.sortedBy { it.first }.map { it.second },
    )
  }
}
