package com.android.altlang.clangd.lsp

import com.intellij.openapi.diagnostic.fileLogger
import com.intellij.openapi.project.Project
import com.intellij.platform.lsp.api.LspServerManager
import com.intellij.platform.lsp.api.LspServerSupportProvider
import java.util.concurrent.CancellationException

/**
 * Ensures the clangd LSP server has been started for this project. Safe to
 * call repeatedly; `startServersIfNeeded` is idempotent.
 */
fun startClangdIfNeeded(project: Project) {
  // Return early so nothing is looked up on a disposed project.
  if (project.isDisposed) {
    return
  }
  // Nothing to start when the clangd LSP support provider isn't registered.
  val supportProvider =
    LspServerSupportProvider.EP_NAME.findExtension(IntellijCxxLspLanguageServerProvider::class.java)
  if (supportProvider == null) return
  try {
    LspServerManager.getInstance(project)
      .startServersIfNeeded(IntellijCxxLspLanguageServerProvider::class.java)
  } catch (e: CancellationException) {
    // Cancellation has to propagate so the caller stops. The generic catch below would otherwise
    // swallow it and log it as a failure.
    throw e
  } catch (e: Exception) {
    // A failed start is only logged, so callers carry on without clangd instead of failing.
    fileLogger().warn("Failed to start the clangd language server", e)
  }
}

/**
 * Forces the clangd server to restart so it picks up newly written settings.
 */
fun restartClangd(project: Project) {
  if (project.isDisposed) {
    return
  }
  // Counts restart requests, including those made while the provider is unregistered.
  ClangdSessionManager.getInstance(project).restartCountForTests++
  val supportProvider =
    LspServerSupportProvider.EP_NAME.findExtension(IntellijCxxLspLanguageServerProvider::class.java)
  if (supportProvider == null) return
  try {
    LspServerManager.getInstance(project)
      .stopAndRestartIfNeeded(IntellijCxxLspLanguageServerProvider::class.java)
  } catch (e: CancellationException) {
    // Rethrown for the same reason as in startClangdIfNeeded: cancellation must not be logged as a
    // failed restart.
    throw e
  } catch (e: Exception) {
    fileLogger().warn("Failed to restart the clangd language server", e)
  }
}
