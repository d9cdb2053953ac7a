/*
 * Configures an IDE language-server client that starts rust-analyzer from one snapshot holding the
 * binary path, workspace root, linked projects and an optional rustfmt config. The platform calls
 * createCommandLine to start the process in the workspace root, and createInitializeParams and
 * getClientCapabilities to shape the handshake. It sends settings through
 * createInitializationOptions and getWorkspaceConfiguration. Both build their JSON with
 * buildRustAnalyzerConfigJson, so the server gets the same settings at startup and on later
 * configuration requests.
 */
package com.android.altlang.rust.analyzer

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.lsp.api.LspClientDescriptor
import com.intellij.platform.lsp.api.customization.LspCustomization
import org.eclipse.lsp4j.ClientCapabilities
import org.eclipse.lsp4j.ConfigurationItem
import org.eclipse.lsp4j.InitializeParams
import org.eclipse.lsp4j.WorkspaceFolder
import java.io.File
import java.nio.file.Files

/**
 * Platform LSP descriptor for rust-analyzer.
 *
 * Extends [LspClientDescriptor]; IDE feature customization is supplied
 * through [lspCustomization].
 */
internal class PlatformRustAnalyzerLspServerDescriptor(
    project: Project,
    presentableName: String,
    workspaceRootFile: VirtualFile?,
    private val snapshot: RustAnalyzerSnapshot,
) : LspClientDescriptor(
        project,
        presentableName,
        *rustAnalyzerRoots(project, workspaceRootFile, snapshot),
    ) {
    /**
     * Uses the passed root file first and falls back to one found from the snapshot; when both are
     * null, createInitializeParams leaves the base class's root fields unchanged.
     */
    private val primaryWorkspaceRoot: VirtualFile? = workspaceRootFile ?: findWorkspaceRootVirtualFile(snapshot)
    override val lspCustomization: LspCustomization = RustAnalyzerLspCustomization(snapshot)

    override fun isSupportedFile(file: VirtualFile): Boolean = isSupportedRustAnalyzerFile(file, snapshot)

    override fun createCommandLine(): GeneralCommandLine =
        GeneralCommandLine(snapshot.rustAnalyzer.toString())
            .withWorkDirectory(snapshot.workspaceRoot.toFile())
            .also { commandLine ->
                val rustAnalyzerParent = snapshot.rustAnalyzer.parent
                // Looks for a regular file named rustfmt in the same directory as the
                // rust-analyzer binary; when the binary path has no parent or no such file exists,
                // the environment is left unchanged.
                val sibling = rustAnalyzerParent?.resolve("rustfmt")
                if (sibling != null && Files.isRegularFile(sibling)) {
                    commandLine.withEnvironment("RUSTFMT", sibling.toString())
                    val parentDir = sibling.parent?.toString()
                    if (!parentDir.isNullOrEmpty()) {
                        // Takes a PATH already set on the command line first, then the IDE
                        // process's PATH, then an empty string.
                        val currentPath =
                            commandLine.environment["PATH"]
                                ?: System.getenv("PATH")
                                ?: ""
                        // Puts the rustfmt directory first so it is searched before the rest of
                        // PATH. For example, with /tc/bin and a PATH of /usr/bin on Unix the
                        // result is /tc/bin:/usr/bin. An empty PATH gives just /tc/bin, with no
                        // trailing separator.
                        val newPath =
                            if (currentPath.isEmpty()) {
                                parentDir
                            } else {
                                "$parentDir${File.pathSeparator}$currentPath"
                            }
                        commandLine.withEnvironment("PATH", newPath)
                    }
                }
            }

    override fun createInitializeParams(): InitializeParams {
        return super.createInitializeParams().also { params ->
            primaryWorkspaceRoot?.let { rootFile ->
                // Point rootUri, rootPath and the workspace folders at the primary root.
                params.rootUri = getFileUri(rootFile)
                params.rootPath = getFilePath(rootFile)
                params.workspaceFolders =
                    listOf(WorkspaceFolder(getFileUri(rootFile), rootFile.name))
            }
        }
    }

    override fun getClientCapabilities(): ClientCapabilities =
        super.getClientCapabilities().also { capabilities ->
            // Don't advertise text document pull diagnostics.
            capabilities.textDocument?.diagnostic = null
        }

    override fun createInitializationOptions(): Any = buildRustAnalyzerConfigJson()

    /**
     * Only requests for the rust-analyzer section get the built JSON; requests for any other
     * section go to the base class.
     */
    override fun getWorkspaceConfiguration(item: ConfigurationItem): Any? =
        if (item.section == "rust-analyzer") {
            buildRustAnalyzerConfigJson()
        } else {
            super.getWorkspaceConfiguration(item)
        }

    /**
     * Builds a fresh object each call with the keys rustfmt.extraArgs, diagnostics.disabled and
     * linkedProjects. The extraArgs hold --config-path and the config path. The rustfmt key is
     * left out when the snapshot has no config path, and linkedProjects is left out when that list
     * is empty.
     */
    private fun buildRustAnalyzerConfigJson(): JsonObject {
        val diagnostics = JsonArray().apply { DISABLED_DIAGNOSTICS.forEach { add(it) } }
        val diagnosticsObj =
            JsonObject().apply {
                add("disabled", diagnostics)
            }
        return JsonObject().apply {
            snapshot.rustfmtConfig?.let { rustfmtPath ->
                val rustfmtExtraArgs =
                    JsonArray().apply {
                        add("--config-path")
                        add(rustfmtPath.toString())
                    }
                val rustfmtObj =
                    JsonObject().apply {
                        add("extraArgs", rustfmtExtraArgs)
                    }
                add("rustfmt", rustfmtObj)
            }
            add("diagnostics", diagnosticsObj)
            val currentLinkedProjects = snapshot.linkedProjects
            if (currentLinkedProjects.isNotEmpty()) {
                val projects =
                    JsonArray().apply {
                        currentLinkedProjects.forEach { add(it.toString()) }
                    }
                add("linkedProjects", projects)
            }
        }
    }

    companion object {
        /**
         * Diagnostic codes written under diagnostics.disabled in every config this class builds.
         */
        internal val DISABLED_DIAGNOSTICS = listOf("unresolved-extern-crate")
    }
}
