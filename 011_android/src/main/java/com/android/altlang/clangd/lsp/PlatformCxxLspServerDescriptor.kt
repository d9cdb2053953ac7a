/*
 * Describes a clangd language server to the IntelliJ LSP API: which files it serves, the command
 * that starts it and what it receives at initialize. Launch details are computed once, on first
 * use, and reused for the command line, the initialization options and the session start.
 * createLsp4jClient starts a ClangdSession through the session manager and stores it in shared
 * state. The listener reports that session ready after initialize, and hands it back or disposes
 * it when the server stops. The session sink sends compile database changes to the running server
 * built from this descriptor and passes diagnostics through to the platform handler.
 */
package com.android.altlang.clangd.lsp

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.lsp.api.Lsp4jClient
import com.intellij.platform.lsp.api.LspServerDescriptor
import com.intellij.platform.lsp.api.LspServerListener
import com.intellij.platform.lsp.api.LspServerManager
import com.intellij.platform.lsp.api.LspServerNotificationsHandler
import com.intellij.platform.lsp.api.LspServerState
import com.intellij.platform.lsp.api.customization.LspCustomization
import com.intellij.platform.lsp.api.customization.LspDocumentHighlightsSupport
import com.intellij.platform.lsp.api.customization.LspFormattingSupport
import com.intellij.platform.lsp.api.customization.LspOnTypeFormattingSupport
import com.intellij.platform.lsp.api.customization.LspRenameSupport
import com.android.altlang.cpp.lang.CxxSemanticTokensSupport
import org.eclipse.lsp4j.DidChangeConfigurationParams
import org.eclipse.lsp4j.InitializeParams
import org.eclipse.lsp4j.InitializeResult
import org.eclipse.lsp4j.PublishDiagnosticsParams
import org.eclipse.lsp4j.WorkspaceFolder

class PlatformCxxLspServerDescriptor(
  project: Project,
  presentableName: String,
  workspaceRootFile: VirtualFile?,
) :
  LspServerDescriptor(
    project,
    presentableName,
    *cxxServerRoots(project, workspaceRootFile),
  ) {
  /**
   * Resolves the workspace root itself; if that yields null, the property below tries
   * resolveCxxWorkspaceRoot once more.
   */
  constructor(
    project: Project,
    presentableName: String,
  ) : this(project, presentableName, resolveCxxWorkspaceRoot(project))

  /**
   * When null, the initialize params keep the defaults from the superclass.
   */
  private val primaryWorkspaceRoot: VirtualFile? = workspaceRootFile ?: resolveCxxWorkspaceRoot(project)
  /**
   * Null when no launch could be built: createCommandLine then throws, and the other methods fall
   * back to the session manager.
   */
  private val launch by lazy { clangdLaunch(project) }
  /**
   * Volatile because createLsp4jClient writes it while the listener callbacks read and clear it.
   */
  @Volatile private var session: ClangdSession? = null

  override fun isSupportedFile(file: VirtualFile): Boolean {
    return matchCxxDocument(file)
  }

  override fun createCommandLine(): GeneralCommandLine {
    // Throws IllegalStateException instead of starting a server without a command.
    return launch?.commandLine ?: error("Unable to create clangd command line for project ${project.name}")
  }

  override fun createInitializeParams(): InitializeParams {
    return super.createInitializeParams().apply {
      // With a known root, overrides rootUri and rootPath and sets a single workspace folder named
      // after the root directory.
      primaryWorkspaceRoot?.let { workspaceRoot ->
        rootUri = getFileUri(workspaceRoot)
        @Suppress("DEPRECATION")
        rootPath = getFilePath(workspaceRoot)
        workspaceFolders = listOf(
          WorkspaceFolder(
            getFileUri(workspaceRoot),
            workspaceRoot.name,
          )
        )
      }
    }
  }

  override fun createInitializationOptions(): Map<String, Any> {
    return linkedMapOf<String, Any>().apply {
      put("clangdFileStatus", true)
      // Uses the launch's host snapshot when there is one; otherwise the session manager resolves
      // a snapshot.
      val snapshot = launch?.hostSnapshot ?: ClangdSessionManager.getInstance(project).resolveHostSnapshot()
      // Null or empty fallback flags leave the key out, so only clangdFileStatus is sent.
      snapshot.fallbackFlags?.takeIf { it.isNotEmpty() }?.let { flags ->
        put(
          "fallbackFlags",
          fallbackFlagsWithSkewCompat(
            fallbackFlags = flags,
            clangdMajor = snapshot.clangdMajor,
          ),
        )
      }
    }
  }

  override val lspCustomization: LspCustomization = object : LspCustomization() {
    override val semanticTokensCustomizer: com.intellij.platform.lsp.api.customization.LspSemanticTokensCustomizer =
      CxxSemanticTokensSupport()

    override val formattingCustomizer = object : LspFormattingSupport() {
      override fun shouldFormatThisFileExclusivelyByServer(
        file: VirtualFile,
        ideCanFormatThisFileItself: Boolean,
        serverExplicitlyWantsToFormatThisFile: Boolean,
      ): Boolean {
        // Ignores both capability flags: every file that matchCxxDocument accepts is formatted by
        // the server alone.
        return matchCxxDocument(file)
      }
    }

    override val onTypeFormattingCustomizer = LspOnTypeFormattingSupport()

    override val renameCustomizer = object : LspRenameSupport() {
      override fun shouldRunRename(psiFile: com.intellij.psi.PsiFile): Boolean {
        return CxxSemanticTokensSupport.isCxxFile(psiFile)
      }
    }

    override val documentHighlightsCustomizer = object : LspDocumentHighlightsSupport() {
      override fun shouldAskServerForDocumentHighlights(psiFile: com.intellij.psi.PsiFile): Boolean {
        return CxxSemanticTokensSupport.isCxxFile(psiFile)
      }
    }
  }

  override fun createLsp4jClient(handler: LspServerNotificationsHandler): Lsp4jClient {
    val manager = ClangdSessionManager.getInstance(project)
    // With a launch, its query drivers and host snapshot are passed on; without one, the session
    // starts with an empty driver list.
    val newSession =
      launch?.let { manager.startSession(it.queryDrivers, it.hostSnapshot, DescriptorSessionSink(handler)) }
        ?: manager.startSession(emptyList(), DescriptorSessionSink(handler))
    // Stored so the listener can report this same session as ready or stopped.
    session = newSession
    return ClangdLsp4jClient(newSession, handler)
  }

  override val lspServerListener = object : LspServerListener {
    override fun serverInitialized(params: InitializeResult) {
      // Rewrites the version inside the received result object itself.
      params.serverInfo?.apply { version = compactClangdVersion(version) }
      // No stored session means there is nothing to report.
      val current = session ?: return
      if (!project.isDisposed) {
        ClangdSessionManager.getInstance(project).sessionReady(current)
      }
    }

    override fun serverStopped(shutdownNormally: Boolean) {
      val current = session ?: return
      // Cleared before the hand-off, so a repeated stop callback returns early instead of handing
      // the session back twice.
      session = null
      // On a disposed project the session is disposed directly instead of going through the
      // manager.
      if (project.isDisposed) Disposer.dispose(current) else ClangdSessionManager.getInstance(project).sessionStopped(current)
    }
  }

  private inner class DescriptorSessionSink(
    private val handler: LspServerNotificationsHandler,
  ) : ClangdSessionSink {
    override fun sendCompilationDatabaseChanges(changes: Map<String, ClangdCompileCommandEntry>) {
      val params = DidChangeConfigurationParams(
        mapOf("compilationDatabaseChanges" to changes)
      )
      val descriptor = this@PlatformCxxLspServerDescriptor
      // Picks the server built from this exact descriptor instance that is Running; if there is
      // none, the changes are not sent.
      LspServerManager.getInstance(project)
        .getServersForProvider(IntellijCxxLspLanguageServerProvider::class.java)
        .firstOrNull { it.descriptor === descriptor && it.state == LspServerState.Running }
        ?.sendNotification { languageServer ->
          languageServer.workspaceService.didChangeConfiguration(params)
        }
    }

    override fun forwardDiagnostics(params: PublishDiagnosticsParams) {
      // Passed through unchanged; no filtering happens here.
      handler.publishDiagnostics(params)
    }
  }
}
