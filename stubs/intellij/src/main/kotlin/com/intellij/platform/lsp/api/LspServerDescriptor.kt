// Stand-in for the IntelliJ Platform's com.intellij.platform.lsp.api.LspServerDescriptor: how to start one language
// server (its command line, `initialize` parameters and client) and which files it serves.
package com.intellij.platform.lsp.api

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.lsp.api.customization.LspCustomization
import org.eclipse.lsp4j.ClientCapabilities
import org.eclipse.lsp4j.ConfigurationItem
import org.eclipse.lsp4j.InitializeParams
import org.eclipse.lsp4j.PublishDiagnosticsCapabilities
import org.eclipse.lsp4j.TextDocumentClientCapabilities
import org.eclipse.lsp4j.WorkspaceClientCapabilities
import org.eclipse.lsp4j.WorkspaceFolder

/**
 * Describes how one language server starts and which files it serves; its default capabilities
 * offer only workspace folders, configuration and diagnostics, unlike the platform's, which also
 * advertise features such as completion and hover.
 */
abstract class LspServerDescriptor(val project: Project, val presentableName: String, vararg val roots: VirtualFile) {
  abstract fun isSupportedFile(file: VirtualFile): Boolean

  abstract fun createCommandLine(): GeneralCommandLine

  open fun createInitializationOptions(): Any? = null

  open fun createInitializeParams(): InitializeParams = InitializeParams().apply {
    processId = ProcessHandle.current().pid().toInt()
    capabilities = getClientCapabilities()
    roots.firstOrNull()?.let { root -> rootUri = getFileUri(root) }
    workspaceFolders = roots.map { WorkspaceFolder(getFileUri(it), it.name) }
    initializationOptions = createInitializationOptions()
  }

  open fun getClientCapabilities(): ClientCapabilities = ClientCapabilities(
    WorkspaceClientCapabilities().apply { workspaceFolders = true; configuration = true },
    TextDocumentClientCapabilities().apply { publishDiagnostics = PublishDiagnosticsCapabilities(true) },
    null,
  )

  /** The settings answered to the server's `workspace/configuration` request for [item]'s section. */
  open fun getWorkspaceConfiguration(item: ConfigurationItem): Any? = null

  open fun createLsp4jClient(handler: LspServerNotificationsHandler): Lsp4jClient = Lsp4jClient(handler)

  open val lspServerListener: LspServerListener? = null

  open val lspCustomization: LspCustomization = LspCustomization()

  fun getFileUri(file: VirtualFile): String = file.toNioPath().toUri().toString()

  fun getFilePath(file: VirtualFile): String = file.path
}
