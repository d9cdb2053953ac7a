package com.android.altlang.clangd.lsp

/**
 * Governs the readiness gate for one clangd session.
 */
interface ClangdGatePolicy {
  /** Whether the file identified by [key] starts with its gate open. */
  fun startsOpen(key: CxxFileKey): Boolean

  /** Whether files are gated by default. */
  fun isDefaultGated(): Boolean

  /** Called when the gate for [key] opened. */
  fun onGateOpened(key: CxxFileKey)

  /** Called when the set of missing inputs for [key] changed. */
  fun onMissingInputsChanged(key: CxxFileKey)
}
