package com.android.altlang.compdb

/**
 * Compatibility flags for entries whose toolchain clang is older than the clangd reading them:
 * - Definitions: rename the prefetch names so they do not clash with clangd's builtins.
 * - `-Wno-error` warning groups: demote diagnostics that clangd enables but the toolchain's clang
 *   did not have. Named `-Wno-error=GROUP` rather than `-Wno-GROUP` so the warning stays visible as
 *   a non-fatal diagnostic. These are only added when the entry has `-Werror`.
 *
 * Everything is keyed to the clang major parsed from the toolchain `-resource-dir` (and the clangd
 * major), so the workarounds stop applying once the toolchain catches up.
 */
internal object ClangSkewCompat {
  /** Maps `_m_prefetch` to a compat name so it does not clash with clangd's builtin. */
  const val PREFETCH_COMPAT_DEFINE = "-D_m_prefetch=__clangd_compat_m_prefetch"

  /** See [PREFETCH_COMPAT_DEFINE]: the companion mapping for `_m_prefetchw`. */
  const val PREFETCHW_COMPAT_DEFINE = "-D_m_prefetchw=__clangd_compat_m_prefetchw"

  /** Both prefetch compat defines. */
  private val PREFETCH_COMPAT_DEFINES =
    listOf(PREFETCH_COMPAT_DEFINE, PREFETCHW_COMPAT_DEFINE)

  /** The clang flag acknowledging that trivial auto var init zero will be removed from clang. */
  const val TRIVIAL_AUTO_VAR_INIT_ZERO_ACK_FLAG =
    "-enable-trivial-auto-var-init-zero-knowing-it-will-be-removed-from-clang"

  const val NO_ERROR_THREAD_SAFETY_REFERENCE_RETURN = "-Wno-error=thread-safety-reference-return"

  const val NO_ERROR_MISSING_DESIGNATED_FIELD_INITIALIZERS =
    "-Wno-error=missing-designated-field-initializers"

  const val NO_ERROR_STRICT_PRIMARY_TEMPLATE_SHADOW = "-Wno-error=strict-primary-template-shadow"

  private const val THREAD_SAFETY_REFERENCE_RETURN_MAJOR = 18

  private const val CLANG_19_WARNING_MAJOR = 19

  /**
   * One `-Wno-error` flag plus the clang major that first *introduced/enabled* the underlying
   * diagnostic: [noErrorFlag] is injected exactly when `clangdMajor >= introducedMajor > clangMajor`.
   */
  private data class SkewWarningGroup(val noErrorFlag: String, val introducedMajor: Int)

  /** Ordered by introduction major. */
  private val SKEW_WARNING_GROUPS =
    listOf(
      SkewWarningGroup(NO_ERROR_THREAD_SAFETY_REFERENCE_RETURN, THREAD_SAFETY_REFERENCE_RETURN_MAJOR),
      SkewWarningGroup(NO_ERROR_MISSING_DESIGNATED_FIELD_INITIALIZERS, CLANG_19_WARNING_MAJOR),
      SkewWarningGroup(NO_ERROR_STRICT_PRIMARY_TEMPLATE_SHADOW, CLANG_19_WARNING_MAJOR),
    )

  /**
   * Parse the clang major out of a toolchain `-resource-dir` (e.g. `…/lib/clang/19` or
   * `…/lib64/clang/17.0.2`). Returns null when the path doesn't look like a resource dir.
   */
  fun clangMajorFromResourceDir(resourceDir: String?): Int? {
    val dir = resourceDir?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    /**
     * Example: `/x/lib64/clang/17.0.2` yields "17", but `/x/mylib/clang/17` does not match,
     * because `lib` must start a path segment.
     */
    val major = RESOURCE_DIR_CLANG_MAJOR_REGEX.find(dir)?.groupValues?.get(1) ?: return null
    /**
     * Null when the digit run overflows Int.
     */
    return major.toIntOrNull()
  }

  /**
   * A `lib` or `lib64` segment, then `clang`, then a leading digit run that ends the path or is
   * followed by a dot or separator.
   */
  private val RESOURCE_DIR_CLANG_MAJOR_REGEX =
    Regex("""(?:^|[/\\])lib(?:64)?[/\\]clang[/\\](\d+)(?:[./\\].*|$)""")

  /**
   * Prefetch compat defines, needed when the entry's clang predates [PREFETCH_BUILTIN_MAJOR] while
   * clangd does not. A `null` [clangdMajor] (version unknown) does not veto the injection.
   */
  fun compatDefines(resourceDir: String?, clangdMajor: Int?): List<String> {
    val clangMajor = clangMajorFromResourceDir(resourceDir) ?: return emptyList()
    // A major of 0 is treated as unparseable, so no defines are added.
    if (clangMajor < 1) return emptyList() // skips all version gates if it's unrealistic
    // Only a *confirmed* too-old clangd vetoes the inject. `null` means the version was not
    // captured.
    val clangdHasBuiltin = clangdMajor == null || clangdMajor >= PREFETCH_BUILTIN_MAJOR
    // Example: clang 17 with clangd unknown or at least the builtin major gets both defines; clang
    // at or above that major gets none.
    return if (clangdHasBuiltin && clangMajor < PREFETCH_BUILTIN_MAJOR) PREFETCH_COMPAT_DEFINES
    else emptyList()
  }

  /**
   * Computes `-Wno-error` warning groups demoting diagnostics that [clangdMajor] enables but the
   * entry's toolchain clang did not have.
   *
   * Both majors are required: an unparseable `-resource-dir` or a null [clangdMajor] produces none.
   */
  fun compatWarningFlags(resourceDir: String?, clangdMajor: Int?): List<String> {
    if (clangdMajor == null) return emptyList()
    val clangMajor = clangMajorFromResourceDir(resourceDir) ?: return emptyList()
    // A toolchain not older than clangd cannot satisfy any group, so this exits early.
    if (clangMajor < 1 || clangMajor >= clangdMajor) return emptyList()
    return SKEW_WARNING_GROUPS.mapNotNull { group ->
      group.noErrorFlag.takeIf {
        // Example: clang 17 with clangd 19 yields all three flags; clang 18 with clangd 19 yields
        // only the two major-19 groups.
        clangMajor < group.introducedMajor && clangdMajor >= group.introducedMajor
      }
    }
  }

  /** First clang major with the prefetch builtins. */
  private const val PREFETCH_BUILTIN_MAJOR = 23

  /**
   * All skew-compatibility flags for an entry: the compat defines, plus the `-Wno-error=GROUP`
   * flags when [hasWerror] is true.
   */
  fun compatFlags(resourceDir: String?, clangdMajor: Int?, hasWerror: Boolean): List<String> {
    val defines = compatDefines(resourceDir, clangdMajor)
    if (!hasWerror) return defines
    val warnings = compatWarningFlags(resourceDir, clangdMajor)
    if (warnings.isEmpty()) {
      return defines
    }
    // Defines always come before warning flags.
    return if (defines.isEmpty()) warnings else (defines + warnings)
  }
}
