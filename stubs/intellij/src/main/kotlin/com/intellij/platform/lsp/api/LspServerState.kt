// Stand-in for the IntelliJ Platform's com.intellij.platform.lsp.api.LspServerState.
package com.intellij.platform.lsp.api

enum class LspServerState { Initializing, Running, ShutdownNormally, ShutdownUnexpectedly }
