@file:JvmName("AbstractSoongTaskKt")

package com.android.tools.asfp.soong.build

internal const val NINJA_FAILURE_MARKER: String = "ninja failed with: exit status 1"
internal const val BUILD_ERROR_LOG_PATH: String = "out/error.log"
internal const val MAX_ERROR_LINES: Int = 50

/** Extracts the value from a Soong output line starting with the given prefix. */
fun parseVariableFromOutput(output: String, prefix: String): String? {
    // Only the first matching line counts. With prefix "FOO=", the line "  FOO= bar " gives "bar",
    // and a blank value gives null.
    return output.lineSequence()
        .map { it.trim() }
        .firstOrNull { it.startsWith(prefix) }
        ?.removePrefix(prefix)?.trim()?.takeIf { it.isNotBlank() }
}

// Regex for detecting when the current ninja error ends.
// Matches blank lines and lines starting a new block: "ninja: ", "FAILED: ", "[ 1", "#### " or a timestamp.
internal val ERROR_CONTINUATION_END: Regex = Regex("""^(\s*$|ninja: |FAILED: |\[\s*\d|#### |\d\d:\d\d:\d\d )""")
