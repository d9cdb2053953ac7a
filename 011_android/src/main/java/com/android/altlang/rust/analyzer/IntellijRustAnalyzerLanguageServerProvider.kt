package com.android.altlang.rust.analyzer

import com.intellij.ide.trustedProjects.TrustedProjects
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.lang.lsWidget.LanguageServiceWidgetItem
import com.intellij.platform.lsp.api.LspClient
import com.intellij.platform.lsp.api.LspIntegrationProvider
import com.intellij.platform.lsp.api.lsWidget.LspClientWidgetItem

class IntellijRustAnalyzerLanguageServerProvider : LspIntegrationProvider {
    override fun fileOpened(project: Project, file: VirtualFile, clientStarter: LspIntegrationProvider.LspClientStarter) {
        if (!isRustAnalyzerFile(file)) {
            return
        }
        // Untrusted projects never get a client started, even with a cached snapshot.
        if (!TrustedProjects.isProjectTrusted(project)) {
            return
        }

        val manager = RustAnalyzerSessionManager.getInstance(project)
        val snapshot = manager.cachedSnapshotForFile(file)
        // Without a snapshot nothing starts now; resolution is requested only when the cache is
        // cold, so repeated opens do not trigger it again.
        if (snapshot == null) {
            if (manager.isCacheCold()) {
                manager.resolveForOpenFileAsync()
            }
            return
        }

        // findFileByPath returns null when the root is not found in this file system, so rootFile
        // may be null.
        val rootFile = file.fileSystem.findFileByPath(snapshot.workspaceRoot.toString())
        clientStarter.ensureClientStarted(
            PlatformRustAnalyzerLspServerDescriptor(
                project = project,
                analyzerDisplayName = "rust-analyzer",
                workspaceRootFile = rootFile,
                snapshot = snapshot,
            ),
        )
    }

    override fun createWidgetItems(project: Project, currentFile: VirtualFile?): List<LanguageServiceWidgetItem> {
        return super.createWidgetItems(project, currentFile)
    }

    override fun createWidgetItem(lspClient: LspClient, currentFile: VirtualFile?): LspClientWidgetItem? {
        return super.createWidgetItem(lspClient, currentFile)
    }
}
