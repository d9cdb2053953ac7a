package com.android.altlang.clangd.lsp

import com.intellij.ide.trustedProjects.TrustedProjects
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.lsp.api.LspServer
import com.intellij.platform.lsp.api.LspServerSupportProvider
import com.intellij.platform.lsp.api.lsWidget.LspServerWidgetItem

class IntellijCxxLspLanguageServerProvider : LspServerSupportProvider {
  override fun fileOpened(
      project: Project,
      file: VirtualFile,
      serverStarter: LspServerSupportProvider.LspServerStarter,
  ) {
    if (!matchCxxDocument(file)) {
      return
    }
    // clangd is only started for trusted projects.
    if (!TrustedProjects.isProjectTrusted(project)) {
      return
    }

    val sessionManager = ClangdSessionManager.getInstance(project)
    val hostSnapshot = sessionManager.cachedHostSnapshot()
    // No snapshot is cached yet, so resolution is started in the background and this open starts
    // no server; a later open can start one once the snapshot is cached.
    if (hostSnapshot == null) {
      sessionManager.resolveHostSnapshotInBackground()
      return
    }
    if (hostSnapshot.clangdExecutable == null) {
      // No clangd executable; a server could not be started.
      return
    }

    // Null when the snapshot has no workspace root or the root path is not found in the opened
    // file's file system.
    val rootVirtualFile =
        hostSnapshot.workspaceRoot?.let { file.fileSystem.findFileByPath(it.toString()) }
    serverStarter.ensureServerStarted(
        PlatformCxxLspServerDescriptor(
            project,
            "Clangd",
            rootVirtualFile,
        )
    )
    // This runs only after the start request, and only for C/C++ files in trusted projects with a
    // clangd executable.
    sessionManager.onFileOpened(file)
  }

  // Widget item bound to this LspServer instance, showing the compact clangd version.
  override fun createLspServerWidgetItem(
      lspServer: LspServer,
      currentFile: VirtualFile?,
  ): LspServerWidgetItem =
      object : LspServerWidgetItem(lspServer, currentFile) {
        override fun getVersionPostfix(): String {
          val version = lspServer.initializeResult?.serverInfo?.version
          val compact = compactClangdVersion(version)
          // The leading space separates the postfix from the server name; an unrecognized or
          // absent version adds nothing.
          return if (compact.isNullOrEmpty()) "" else " $compact"
        }
      }
}
