package com.android.studio.ml.aiexclude

/**
 * Provides functionality for matching a file path to an [ExcludePattern].
 */
internal object PathPatternMatcher {
  /**
   * Checks whether the provided absolute path matches the given exclude pattern.
   *
   * @param absolutePath The absolute path of the file or directory to be compared against the pattern.
   * @param excludePattern The pattern defining what paths should be excluded.
   * @return true if the path matches the exclusion pattern; false otherwise.
   */
  fun matches(
    absolutePath: String,
    excludePattern: ExcludePattern
  ): Boolean {
    // The leading "/" is stripped only after isRelativePattern is computed, so "/foo.txt" still
    // counts as relative and stays anchored at the .aiexclude directory.
    var pattern = excludePattern.pattern
    val aiExcludeDirectory = excludePattern.directory
    // A separator anywhere but the last character makes the pattern relative: "a/b.py" and "/x"
    // are relative, while "*.png" and "build/" are matched against the last path component.
    val isRelativePattern = pattern.indexOf(PATH_SEPARATOR).let {
      it != -1 && it != pattern.length - 1
    }
    // All patterns loaded from .aiexclude files are assumed to explicitly start at the root,
    // which is assumed to be the directory containing .aiexclude.
    pattern = pattern.removePrefix(PATH_SEPARATOR)

    val pathToMatch = if (isRelativePattern) {
      // If the rule has format: "foo/bar/baz.py", or "foo/bar/" or "foo/b*/*z.py"
      // check if the path falls under the excluded path (sans the root directory), by using a
      // simple startsWith, then check if pattern matches the relative path to the .aiexclude root.
      if (!absolutePath.startsWith(aiExcludeDirectory + PATH_SEPARATOR)) {
        // If it doesn't even fall under the excluded path, return false.
        return false
      }
      // Strip off the directory prefix.
      absolutePath.removePrefix("$aiExcludeDirectory/")
    } else {
      // If the rule has a filename pattern like `*.png` or `foo.txt`, or ends in `/` check if the
      // last component of the file path matches it.
      absolutePath.substringAfterLast(PATH_SEPARATOR)
    }

    if (pattern.endsWith(PATH_SEPARATOR)) {
      // Patterns that match being included in a directory: if ends in /, we should match all files
      // within the directory.
      return matches(
          absolutePath,
          ExcludePattern(aiExcludeDirectory, "$pattern**")
      )
    } else {
      // "Consecutive asterisk" form the start of a path component followed by that component
      // matching ".*" ONLY if they match all the way to the end of a component, so escape those and
      // handle them carefully. This is ok since we are doing string == regex, not containment.
      val regexPatternString = pattern.replace(
        Regex("[\\\\^$.|?+()\\[\\]{}]")
      ) { "\\" + it.value }.replace(
        "/**/", DOUBLE_STAR_MIDDLE_OF_PATH_REGEX_STRING
      ).replace(
        "/**", DOUBLE_STAR_END_OF_PATH_REGEX_STRING
      ).replace(
        "**/", DOUBLE_STAR_START_OF_PATH_REGEX_STRING
      ).replace(
        "**", DOUBLE_STAR_REGEX_STRING
      ).replace(
        "*", STAR_REGEX_STRING
      ).replace(STAR, "*")
      // Regex.matches needs the whole path to match. For example, "*.png" becomes "[^/]*\.png",
      // which matches "a.png" but not "dir/a.png".
      return regexPatternString.toRegex().matches(pathToMatch)
    }
  }

  private const val PATH_SEPARATOR = "/"

  /**
   * The replacement fragments use this token instead of "*", so the final "*" replacement does not
   * rewrite stars it has already emitted. The last replace step turns the token back into "*".
   */
  private val STAR = "REGEX_STAR".hashCode().toString()
  private val STAR_REGEX_STRING = "[^/]$STAR"
  private val DOUBLE_STAR_REGEX_STRING = ".$STAR"
  private val DOUBLE_STAR_MIDDLE_OF_PATH_REGEX_STRING = "(/.$STAR)?/"
  private val DOUBLE_STAR_START_OF_PATH_REGEX_STRING = "(.$STAR/)?"
  private val DOUBLE_STAR_END_OF_PATH_REGEX_STRING = "/(.$STAR)?"
}
