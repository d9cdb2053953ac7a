package com.android.altlang.clangd.lsp

/** Working directory paired with the argv clangd should use for a source file. */
data class ClangdCompileCommandEntry(
  val workingDirectory: String,
  val compilationCommand: List<String>,
)
