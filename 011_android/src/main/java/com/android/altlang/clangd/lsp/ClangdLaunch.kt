package com.android.altlang.clangd.lsp

import com.intellij.execution.configurations.GeneralCommandLine

/**
 * Everything needed to start clangd: the resolved clangd command line, the
 * query-driver list, and the host toolchain snapshot.
 */
class ClangdLaunch(
  val commandLine: GeneralCommandLine,
  val queryDrivers: List<String>,
  val hostSnapshot: ClangdHostSnapshot,
)
