package com.android.altlang.compdb

import java.io.File

/**
 * One entry from a `compile_commands.json` file: a single compilation unit.
 *
 * @property sourceFile the normalized absolute path of the translation unit's source file.
 * @property rawSourceFile the unresolved `file` field from the JSON, retained verbatim.
 * @property directory the entry's `directory` field, or the global working directory when absent.
 * @property arguments the full command line, with the compiler at index 0.
 */
data class CompDbEntry(
  val sourceFile: File,
  val rawSourceFile: String,
  val directory: File,
  val arguments: List<String>,
) {
  /** The compiler of this entry: the first argument, or empty when there is none. */
  val compiler: String
    get() = arguments.firstOrNull().orEmpty()
}
