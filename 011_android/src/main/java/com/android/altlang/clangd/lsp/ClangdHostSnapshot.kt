package com.android.altlang.clangd.lsp

import java.nio.file.Path

/**
 * The clangd executable and its major version plus the hook values of a [ClangdHost] (or their
 * built-in defaults), all derived from a single host resolution.
 */
data class ClangdHostSnapshot(
  val clangdExecutable: Path?,
  val clangdMajor: Int?,
  val databaseMode: CompileDatabaseMode,
  val fallbackFlags: List<String>?,
  val queryDriverPatterns: Set<String>,
  val workspaceRoot: Path?,
  val configYaml: String?,
  val outDir: Path? = null,
)
