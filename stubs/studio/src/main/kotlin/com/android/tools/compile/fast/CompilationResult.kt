// Stand-in for the host's fast-compile result (com.android.tools.compile.fast.CompilationResult): whether a file's
// compilation request succeeded, and why not.
package com.android.tools.compile.fast

sealed class CompilationResult {
  object Success : CompilationResult()

  /** The file does not compile: [message] says where. */
  data class CompilationError(val message: String) : CompilationResult()
}

fun CompilationResult.isSuccess(): Boolean = this == CompilationResult.Success
