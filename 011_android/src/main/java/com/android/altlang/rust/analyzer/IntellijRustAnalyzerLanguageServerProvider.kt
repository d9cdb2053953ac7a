package com.android.altlang.rust.analyzer

import com.intellij.ide.trustedProjects.TrustedProjects
import com.intellij.lang.LanguageParserDefinitions
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.fileTypes.FileTypeManager
import com.intellij.openapi.fileTypes.LanguageFileType
import com.intellij.openapi.fileTypes.PlainTextLanguage
import com.intellij.openapi.fileTypes.PlainTextLikeFileType
import com.intellij.openapi.project.BaseProjectDirectories
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.platform.lang.lsWidget.LanguageServiceWidgetItem
import com.intellij.platform.lsp.api.LspClient
import com.intellij.platform.lsp.api.LspIntegrationProvider
import com.intellij.platform.lsp.api.lsWidget.LspClientWidgetItem
import com.intellij.psi.PsiFile
import com.intellij.util.getApplication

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
                presentableName = "rust-analyzer",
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

/** File extensions handled as `rust-analyzer`-only text documents. */
val RUST_ANALYZER_EXTENSIONS = setOf("rs", "rast")

internal fun findWorkspaceRootVirtualFile(
    snapshot: RustAnalyzerSnapshot,
): VirtualFile? {
    // If the application cannot be obtained, for example outside a running IDE, this yields null
    // instead of throwing.
    val vfm = runCatching { getApplication() }.getOrNull()
        ?.getService(VirtualFileManager::class.java) ?: return null
    return vfm.findFileByNioPath(snapshot.workspaceRoot)
}

/**
 * Directory roots offered to the `rust-analyzer` LSP workspace: the Cargo
 * workspace root plus any extra roots of the snapshot that resolve to virtual
 * files other than that root. Without a resolvable workspace root the
 * project's base directories are used instead.
 */
fun rustAnalyzerRoots(
    project: Project,
    workspaceRootFile: VirtualFile?,
    snapshot: RustAnalyzerSnapshot,
): Array<VirtualFile> {
    // A caller-supplied root wins over the snapshot lookup. If neither resolves, the project's
    // base directories are used and extra roots are ignored.
    val resolvedRoot = workspaceRootFile ?: findWorkspaceRootVirtualFile(snapshot)
        ?: return BaseProjectDirectories.getBaseDirectories(project).toTypedArray()
    val vfm = runCatching { getApplication() }.getOrNull()
        ?.getService(VirtualFileManager::class.java)
    // Each extra root is looked up in the root's file system first, then by NIO path. Unresolvable
    // roots are dropped, and duplicates or copies of the root are removed so it appears once.
    val extras = snapshot.extraRoots
        .mapNotNull { root ->
            resolvedRoot.fileSystem.findFileByPath(root.toString())
                ?: vfm?.findFileByNioPath(root)
        }
        .filter { it != resolvedRoot }
        .distinct()
    // The workspace root is always first in the result.
    return (listOf(resolvedRoot) + extras).toTypedArray()
}

/**
 * A file `rust-analyzer` accepts as an open text document: a `.rs`/`.rast`
 * file covered by the snapshot whose extension is not already owned by a
 * language with a real parser.
 */
fun isSupportedRustAnalyzerFile(
    file: VirtualFile,
    snapshot: RustAnalyzerSnapshot,
): Boolean {
    return isRustAnalyzerFile(file) && snapshot.coversVirtualFile(file)
}

/**
 * PSI counterpart of [isSupportedRustAnalyzerFile].
 *
 * The backing virtual file (the PSI file's own or that of its original file)
 * must pass [isSupportedRustAnalyzerFile]. Beyond that, a PSI file whose
 * language is not plain text and whose file type is not plain-text-like is
 * rejected when that language has a parser definition.
 */
fun isSupportedRustAnalyzerPsiFile(
    psiFile: PsiFile,
    snapshot: RustAnalyzerSnapshot,
): Boolean {
    // A PSI copy without its own virtual file is checked through its original file.
    val source = psiFile.virtualFile ?: psiFile.originalFile.virtualFile ?: return false
    if (!isSupportedRustAnalyzerFile(source, snapshot)) return false
    if (psiFile.language == PlainTextLanguage.INSTANCE) {
        return true
    } else if (runCatching { psiFile.fileType }.getOrNull() is PlainTextLikeFileType) {
        return true
    } else if (LanguageParserDefinitions.INSTANCE.forLanguage(psiFile.language) != null) {
        return false
    } else {
        return true
    }
}

/**
 * `true` when [file] is a regular local `.rs`/`.rast` file *and* its
 * extension is unclaimed by any language whose plugin parses that file type.
 */
fun isRustAnalyzerFile(file: VirtualFile): Boolean {
    // Files with no extension are rejected below. The match is exact, so "RS" is not accepted.
    if (!file.isInLocalFileSystem || file.isDirectory) return false
    val extension = file.extension ?: return false
    if (extension !in RUST_ANALYZER_EXTENSIONS) return false
    return isExtensionUnclaimedByParsedLanguage(extension)
}

/**
 * `true` when no language whose plugin provides a PSI *parser* maps [extension].
 *
 * When the IntelliJ `Application` or the [FileTypeManager] is unavailable,
 * the extension counts as unclaimed.
 */
fun isExtensionUnclaimedByParsedLanguage(extension: String): Boolean {
    // With no application, no file types can be consulted, so nothing can claim the extension.
    if (runCatching { getApplication() }.getOrNull() == null) return true
    val manager = runCatching { FileTypeManager.getInstance() }.getOrNull() ?: return true
    return isUnclaimedByParsedLanguage(manager.getFileTypeByExtension(extension))
}

/**
 * Whether [fileType] is one `rust-analyzer` owns for its extension: plain-text
 * types (which register no parser) and languages without a parser definition
 * count as unclaimed; a language with a parser definition belongs to a real
 * plugin.
 */
fun isUnclaimedByParsedLanguage(fileType: FileType): Boolean {
    if (fileType is PlainTextLikeFileType) return true
    // A file type not tied to a language has no parser and counts as unclaimed.
    val language = (fileType as? LanguageFileType)?.language ?: return true
    return LanguageParserDefinitions.INSTANCE.forLanguage(language) == null
}
