/*
 * Watches document edits and decides whether to prompt the user to sync the project. The service
 * registers a non-recursive watch on the project base directory when it is created and removes it
 * in dispose. Edits are only seen after attachListeners has been called. Each finished change is
 * mapped to its file: edits to the project config are parsed and saved, and .bp or .mk files
 * inside project content raise a sync notification through AsfpNotificationManager.
 */
package com.android.tools.asfp.project

import com.android.tools.asfp.config.deserializeProjectConfig
import com.android.tools.asfp.config.projectConfigPath
import com.android.tools.asfp.sync.SoongSyncManager
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.event.BulkAwareDocumentListener
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.project.stateStore

/**
 * The getter form fetches the logger on each access instead of holding it in a field.
 */
private val LOG: Logger
    get() = Logger.getInstance(AsfpFileChangeManager::class.java)

/**
 * Manages changes to the project that affect AFP, like editing a bp/mk file or editing the asfp config.
 */
@Service(Service.Level.PROJECT)
class AsfpFileChangeManager(private val project: Project) : Disposable {
    companion object {
        fun getInstance(project: Project): AsfpFileChangeManager = project.service()
    }

    // Null when the watch could not be registered, which is why dispose checks it before removing
    // it.
    private val projectDirWatchRequest: LocalFileSystem.WatchRequest?

    init {
        // Watch the project's base directory (non-recursively)
        projectDirWatchRequest = LocalFileSystem.getInstance()
            .addRootToWatch(
                project.stateStore.projectBasePath.toString(), /* watchRecursively = */ false
            )
            .also { LOG.info("New root watch request: $it") }
    }

    override fun dispose() {
        projectDirWatchRequest?.let {
            LocalFileSystem.getInstance()
                .removeWatchedRoot(it)
        }
    }

    fun attachListeners() {
        // Passing this as the parent disposable removes the listener when the service is disposed.
        // The multicaster reports edits from every open document, not just this project's, and
        // nothing here stops a second call from adding a second listener.
        EditorFactory.getInstance().eventMulticaster.addDocumentListener(object : BulkAwareDocumentListener.Simple {
            // Runs once per change, or once when a bulk update finishes, rather than for each
            // fragment of a bulk update.
            override fun afterDocumentChange(document: Document) {
                onDocumentChanged(document)
            }
        }, this)
    }

    /**
     * Called when any file is changed.
     */
    private fun onDocumentChanged(document: Document) {
        // Documents with no backing file, such as in-memory editors, are ignored.
        val file = FileDocumentManager.getInstance().getFile(document) ?: return

        if (shouldNotifyToSync(file, document)) {
            AsfpNotificationManager.getInstance(project).notifySyncRequired(file)
        }
    }

    /**
     * Returns whether a change to the given file should prompt the user to sync.
     */
    private fun shouldNotifyToSync(file: VirtualFile, document: Document): Boolean {
        val syncFiles = setOf("bp", "mk")
        // Paths are compared as strings. The config branch always returns, so the config file
        // never reaches the extension test below.
        if (file.path == projectConfigPath(project).toString()) {
            return try {
                // This parses the unsaved editor text rather than the file on disk, so every edit
                // to the config is validated.
                val text = document.text
                val config = deserializeProjectConfig(text)
                // Save the config to disk.
                FileDocumentManager.getInstance().saveDocument(document)
                AsfpNotificationManager.getInstance(project).clearOpenConfigNeedsFixingNotifications()
                val requiresSync = SoongSyncManager.getInstance(project).requiresSync(config)
                // Only expire the sync notification when requiresSync is false.
                if (!requiresSync) {
                    // Only the prompt raised for this file is expired; prompts with generic text
                    // stay open.
                    AsfpNotificationManager.getInstance(project).clearOpenSyncNotifications(file)
                }
                requiresSync
            } catch (e: Exception) {
                // Any failure in parsing or saving ends up here. It shows the fix-config error,
                // which is limited to one open at a time, and expires every open sync prompt, so
                // no sync is suggested against a broken config.
                AsfpNotificationManager.getInstance(project).notifyConfigNeedsFixing()
                AsfpNotificationManager.getInstance(project).clearOpenSyncNotifications()
                false
            }
        }

        // The extension match is case-sensitive. Matching files are then checked against project
        // content inside a read action, which the file index needs.
        if (file.extension?.let { syncFiles.contains(it) } == true) {
            // Only consider files we care about.
            return runReadAction { ProjectFileIndex.getInstance(project).isInContent(file) }
        }

        return false
    }
}
