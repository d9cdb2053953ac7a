package com.android.altlang.clangd.lsp

import com.intellij.ide.trustedProjects.TrustedProjects
import com.intellij.openapi.project.BaseProjectDirectories
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.platform.lsp.api.LspServer
import com.intellij.platform.lsp.api.LspServerSupportProvider
import com.intellij.platform.lsp.api.lsWidget.LspServerWidgetItem
import com.intellij.util.application
import java.nio.file.Files
import java.nio.file.Path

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

/**
 * "clangd version 17.0.2-rc1 ..." captures "17.0.2-rc1"; the version part needs at least one
 * digit.
 */
private val CLANGD_VERSION_REGEX = Regex("""clangd version (\d+(?:\.\d+)*(?:-[A-Za-z0-9.]+)?)""")

private val ANDROID_REVISION_REGEX = Regex("""based on (r\d+[a-z]?)""")

private const val MAX_COMPACT_VERSION_LENGTH = 32

/**
 * Shortens clangd's version string for the LSP status widget: the compiler version plus, when
 * present, the Android revision (`based on r…`). Unrecognized strings are kept only if they are
 * short enough, otherwise `null` is returned.
 */
fun compactClangdVersion(rawVersion: String?): String? {
  val trimmed = rawVersion?.trim().orEmpty()
  if (trimmed.isEmpty()) {
    return null
  }
  val semver = CLANGD_VERSION_REGEX.find(trimmed)?.groupValues?.get(1)
  if (semver != null) {
    // With "based on r123a" also present, the result is "17.0.2 (r123a)".
    val revision = ANDROID_REVISION_REGEX.find(trimmed)?.groupValues?.get(1)
    return if (revision != null) "$semver ($revision)" else semver
  }
  // Text without the "clangd version" pattern is shown as-is up to 32 characters, else dropped.
  return trimmed.takeIf { it.length <= MAX_COMPACT_VERSION_LENGTH }
}

internal fun resolveCxxWorkspaceRoot(project: Project): VirtualFile? {
  val workspaceRoot = ClangdSessionManager.getInstance(project).cachedHostSnapshot()?.workspaceRoot ?: return null
  val vfs = application.getService(VirtualFileManager::class.java) ?: return null
  return vfs.findFileByNioPath(workspaceRoot)
}

/**
 * Roots for the clangd server: the workspace root plus, when the out directory lies outside it,
 * its `soong/.intermediates` tree. Without a workspace root the project's base directories are used.
 */
fun cxxServerRoots(
    project: Project,
    workspaceRootFile: VirtualFile?,
): Array<VirtualFile> {
  val resolvedRoot = workspaceRootFile ?: resolveCxxWorkspaceRoot(project)
  if (resolvedRoot != null) {
    val externalIntermediates = resolveExternalCxxIntermediatesRoot(project, resolvedRoot)
    // An intermediates tree equal to the root would only duplicate it.
    return if (externalIntermediates != null && externalIntermediates != resolvedRoot) {
      arrayOf(resolvedRoot, externalIntermediates)
    } else {
      arrayOf(resolvedRoot)
    }
  }
  return BaseProjectDirectories.getBaseDirectories(project).toTypedArray()
}

private fun resolveExternalCxxIntermediatesRoot(
    project: Project,
    resolvedRoot: VirtualFile,
): VirtualFile? {
  val snapshot = ClangdSessionManager.getInstance(project).cachedHostSnapshot() ?: return null
  val outDir = snapshot.outDir?.normalize() ?: return null
  // Falls back to the root file's path when the snapshot has no workspace root; runCatching turns
  // an unparsable path into null.
  val workspaceRoot = snapshot.workspaceRoot ?: runCatching { Path.of(resolvedRoot.path) }.getOrNull() ?: return null
  val normalizedWorkspace = workspaceRoot.normalize()
  // Path.startsWith compares whole name elements, so "/ws-out" does not count as inside "/ws". An
  // out dir inside the workspace is already covered by its root.
  if (outDir.startsWith(normalizedWorkspace)) {
    return null
  }
  val intermediates = outDir.resolve("soong/.intermediates")
  if (!Files.isDirectory(intermediates)) {
    return null
  }
  // Tries the root's file system first, then the global VirtualFileManager lookup.
  return resolvedRoot.fileSystem.findFileByPath(intermediates.toString())
      ?: application.getService(VirtualFileManager::class.java)?.findFileByNioPath(intermediates)
}
