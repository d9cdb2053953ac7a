/*
 * Takes a compiler flag list through the shared cleanFlags pass, unescapes quotes in each flag,
 * then appends a fixed list of warning-suppression flags, skipping any the list already holds.
 */
package com.android.tools.asfp.querysync

import com.android.tools.ndk.sync.cleanFlags

/**
 * Cleans the clang flags:
 * - Removes extra escape characters
 * - Appends the suppressed warnings that are not already present
 */
fun cleanCcDepsFlags(
  flags: List<String>,):
    List<String> {
  return (cleanFlags(flags)).let {
    // Filled during the map below, which runs before the filterNot because the left operand of
    // plus is evaluated first.
    val flagSet = mutableSetOf<String>()
    it.map {
      var flag = it
      // Repeats until no escaped quote remains, so nested escaping collapses fully: backslash,
      // backslash, quote becomes backslash, quote, then a bare quote.
      while (flag.contains("\\\"")) {
        flag = flag.replace("\\\"", "\"")
      }
      // Only exact string matches count as present, so a flag such as -Wdeprecated-copy does not
      // stop -Wno-deprecated-copy from being appended.
      flagSet.add(flag)
      flag
    } + suppressedWarnings.filterNot { flagSet.contains(it) }
  }
}

// Warning flags added to every flag list unless already given
private val suppressedWarnings = listOf(
  "-Wno-pointer-to-int-cast",
  "-Wno-error=unused-variable",
  "-Wno-missing-field-initializers",
  "-Wno-packed-non-pod",
  "-Wno-tautological-constant-compare",
  "-Wno-implicit-int-float-conversion",
  "-Wno-tautological-overlap-compare",
  "-Wno-deprecated-copy",
  "-Wno-range-loop-construct",
  "-Wno-zero-as-null-pointer-constant",
  "-Wno-deprecated-anon-enum-enum-conversion",
  "-Wno-deprecated-enum-enum-conversion",
  "-Wno-error=pessimizing-move",
  "-Wno-non-c-typedef-for-linkage",
  "-Wno-align-mismatch",
  "-Wno-error=unused-but-set-parameter",
  "-Wno-error=deprecated",
  "-Wno-error=invalid-offsetof",
  "-Wno-nontrivial-memcall",
  "-Wno-invalid-specialization",
  "-Wno-vla-cxx-extension",
  "-Wno-cast-function-type-mismatch",
  "-Wno-error=deprecated-anon-enum-enum-conversion",
)
