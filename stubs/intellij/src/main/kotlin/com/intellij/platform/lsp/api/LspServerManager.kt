// Stand-in for the IntelliJ Platform's com.intellij.platform.lsp.api.LspServerManager: the language servers of a
// project. A server starts from its descriptor's command line and talks LSP over its standard streams through lsp4j:
// `initialize`, `initialized`, then `textDocument/didOpen` for each open file that it serves. What the server
// publishes goes to the descriptor's client, whose handler keeps the last diagnostics of each file (see
// [diagnostics]).
package com.intellij.platform.lsp.api

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import org.eclipse.lsp4j.DidOpenTextDocumentParams
import org.eclipse.lsp4j.InitializeResult
import org.eclipse.lsp4j.InitializedParams
import org.eclipse.lsp4j.MessageActionItem
import org.eclipse.lsp4j.MessageParams
import org.eclipse.lsp4j.PublishDiagnosticsParams
import org.eclipse.lsp4j.ShowMessageRequestParams
import org.eclipse.lsp4j.TextDocumentItem
import org.eclipse.lsp4j.jsonrpc.Launcher
import org.eclipse.lsp4j.services.LanguageServer

@Service(Service.Level.PROJECT)
class LspServerManager(private val project: Project, scope: CoroutineScope) {
  private val servers = CopyOnWriteArrayList<Server>()

  init {
    // The servers stop with the project.
    scope.coroutineContext[Job]?.invokeOnCompletion { servers.forEach { it.stop() } }
  }

  /** The last diagnostics each server published, by document URI. */
  val diagnostics: MutableMap<String, PublishDiagnosticsParams> = ConcurrentHashMap()

  fun getServersForProvider(providerClass: Class<out LspServerSupportProvider>): List<LspServer> =
    getServersForProviderClass(providerClass)

  /** The servers started for a provider of either kind ([LspServerSupportProvider], [LspIntegrationProvider]). */
  fun getServersForProviderClass(providerClass: Class<*>): List<LspServer> = servers.filter { it.providerClass == providerClass }

  fun stopServers(providerClass: Class<*>) {
    getServersForProviderClass(providerClass).forEach { (it as Server).stop() }
  }

  /** Asks every registered provider about each open file, as when the files were opened. */
  fun askProvidersAboutOpenFiles() {
    FileEditorManager.getInstance(project).openFiles.forEach { fileOpened(it) }
  }

  /** Asks the provider about each open file, as when the file was opened. */
  fun startServersIfNeeded(providerClass: Class<out LspServerSupportProvider>) {
    val provider = LspServerSupportProvider.EP_NAME.extensionList.firstOrNull { providerClass.isInstance(it) } ?: return
    FileEditorManager.getInstance(project).openFiles.forEach { fileOpened(provider, it) }
  }

  fun stopAndRestartIfNeeded(providerClass: Class<out LspServerSupportProvider>) {
    getServersForProvider(providerClass).forEach { (it as Server).stop() }
    startServersIfNeeded(providerClass)
  }

  /** Tells every registered provider of [file] (the editor calls it when a file opens). */
  fun fileOpened(file: VirtualFile) {
    LspServerSupportProvider.EP_NAME.extensionList.forEach { fileOpened(it, file) }
    LspIntegrationProvider.EP_NAME.extensionList.forEach { provider ->
      provider.fileOpened(project, file, object : LspIntegrationProvider.LspClientStarter {
        override fun ensureClientStarted(descriptor: LspClientDescriptor) = ensureStarted(provider.javaClass, descriptor, file)
      })
    }
  }

  private fun fileOpened(provider: LspServerSupportProvider, file: VirtualFile) {
    provider.fileOpened(project, file, object : LspServerSupportProvider.LspServerStarter {
      override fun ensureServerStarted(descriptor: LspServerDescriptor) = ensureStarted(provider.javaClass, descriptor, file)
    })
  }

  private fun ensureStarted(providerClass: Class<*>, descriptor: LspServerDescriptor, file: VirtualFile) {
    val server = synchronized(servers) {
      servers.firstOrNull { it.providerClass == providerClass && it.state <= LspServerState.Running }
        ?: Server(providerClass, descriptor).also { servers += it; it.start() }
    }
    server.open(file)
  }

  private inner class Server(val providerClass: Class<*>, override val descriptor: LspServerDescriptor) : LspServer {
    @Volatile override var state = LspServerState.Initializing
    @Volatile override var initializeResult: InitializeResult? = null
    private lateinit var process: Process
    private lateinit var remote: LanguageServer
    private val initialized = CompletableFuture<Unit>()
    private val opened = ConcurrentHashMap.newKeySet<String>()

    @Synchronized fun start() {
      process = descriptor.createCommandLine().createProcess()
      val handler = Handler()
      val client = descriptor.createLsp4jClient(handler)
      val launcher = Launcher.createLauncher(client, LanguageServer::class.java, process.inputStream, process.outputStream)
      remote = launcher.remoteProxy
      launcher.startListening()
      process.onExit().thenRun {
        val normally = state == LspServerState.ShutdownNormally
        if (!normally) state = LspServerState.ShutdownUnexpectedly
        descriptor.lspServerListener?.serverStopped(normally)
      }
      remote.initialize(descriptor.createInitializeParams()).thenAccept { result ->
        initializeResult = result
        remote.initialized(InitializedParams())
        state = LspServerState.Running
        descriptor.lspServerListener?.serverInitialized(result)
        initialized.complete(Unit)
      }
    }

    fun open(file: VirtualFile) {
      if (!descriptor.isSupportedFile(file)) return
      val uri = descriptor.getFileUri(file)
      if (!opened.add(uri)) return
      initialized.thenRun {
        val language = if (file.extension == "c" || file.extension == "h") "c" else "cpp"
        remote.textDocumentService.didOpen(DidOpenTextDocumentParams(TextDocumentItem(uri, language, 1, String(file.contentsToByteArray()))))
      }
    }

    override fun sendNotification(send: (LanguageServer) -> Unit) {
      if (state == LspServerState.Running) send(remote)
    }

    @Synchronized fun stop() {
      if (state > LspServerState.Running) return
      state = LspServerState.ShutdownNormally
      runCatching { remote.shutdown().get(5, TimeUnit.SECONDS); remote.exit() }
      if (!process.waitFor(5, TimeUnit.SECONDS)) process.destroy()
      servers.remove(this)
    }
  }

  /** The IDE's side of what a server sends: diagnostics are kept by file, messages are printed. */
  private inner class Handler : LspServerNotificationsHandler {
    override fun publishDiagnostics(diagnostics: PublishDiagnosticsParams) {
      this@LspServerManager.diagnostics[diagnostics.uri] = diagnostics
    }

    override fun telemetryEvent(`object`: Any?) {}

    override fun showMessage(messageParams: MessageParams) {
      println("[lsp] ${messageParams.message}")
    }

    override fun showMessageRequest(requestParams: ShowMessageRequestParams): CompletableFuture<MessageActionItem> =
      CompletableFuture.completedFuture(null)

    override fun logMessage(message: MessageParams) {}
  }

  companion object {
    @JvmStatic fun getInstance(project: Project): LspServerManager = project.service()
  }
}
