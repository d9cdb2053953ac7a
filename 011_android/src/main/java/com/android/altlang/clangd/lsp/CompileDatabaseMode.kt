package com.android.altlang.clangd.lsp

/** Mode of a compilation database. */
enum class CompileDatabaseMode {
  /**
   * Declaration order sets ordinal and compareTo, so reordering the entries changes both.
   */
  COMPLETE,
  ON_DEMAND,
}
