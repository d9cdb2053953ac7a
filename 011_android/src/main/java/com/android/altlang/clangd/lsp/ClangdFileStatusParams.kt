package com.android.altlang.clangd.lsp

/**
 * Params of clangd's `textDocument/clangd.fileStatus` notification: clangd reports the build state
 * of an open file's TU in [state].
 */
data class ClangdFileStatusParams(var uri: String = "", var state: String = "")
