/*
 * Keeps a context drawer's provider list and user attachments in step with the IDE. Construction
 * subscribes to file editor events, settings notifications and the context sharing mode, and each
 * of these launches updateContextProviderDisplays on the given coroutine scope; one more launch
 * does the initial load. That method rebuilds the provider list, keeping each provider's earlier
 * enabled flag, or clears the list when context sharing is off. User attachments pass through
 * filterAttachments before reaching the shared ContextDrawerState, and disposal disconnects the
 * message bus and disposes the state through Disposer.
 */
package com.android.studio.ml.bot.ui.compose.timeline.context

import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.bot.configuration.StudioBotSettingsNotificationService
import com.android.studio.ml.bot.configuration.isContextSharingEnabled
import com.android.studio.ml.bot.context.ChatContextProvider
import com.android.studio.ml.bot.history.SessionInfo
import com.android.studio.ml.bot.ui.compose.timeline.Attachment
import com.android.studio.ml.bot.ui.compose.timeline.ContextDrawerAttachment
import com.android.studio.ml.bot.ui.compose.timeline.LocalFileAttachment
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorManagerEvent
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.concurrency.annotations.RequiresBackgroundThread
import com.intellij.util.messages.MessageBusConnection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import org.jetbrains.annotations.VisibleForTesting

class ContextDrawerController(
    private val project: Project,
    private val coroutineScope: CoroutineScope,
    currentSessionInfoStateFlow: StateFlow<SessionInfo>,
) : Disposable {

    /**
     * Holds the one live connection; it is null before subscription and after dispose.
     */
    @VisibleForTesting
    var messageBusConnection: MessageBusConnection? = null
        private set

    /**
     * Built before init runs, so the state already exists when the first update coroutines write
     * to it.
     */
    val state: ContextDrawerState =
        ContextDrawerState(project, currentSessionInfoStateFlow, coroutineScope)

    init {
        subscribeToMessageBus()
        // Registers the state as a child of this controller, so disposing the controller also
        // disposes the state.
        Disposer.register(this, state)
    }

    override fun dispose() {
        messageBusConnection?.let {
            it.disconnect()
        }
        messageBusConnection = null
    }

    @VisibleForTesting
    fun filterAttachments(attachments: Iterable<ContextDrawerAttachment>): List<ContextDrawerAttachment> {
        // Read once per call and reused for every local file attachment below.
        val projectFileIndex: ProjectFileIndex = runReadAction { ProjectFileIndex.getInstance(project) }

        return attachments.filter {
            when (it) {
                is LocalFileAttachment -> {
                    val virtualFile =
                        LocalFileSystem.getInstance().findFileByNioFile(it.path) ?: return@filter false
                    // Keeps only files inside project content, so a file outside the project is
                    // filtered out.
                    runReadAction { projectFileIndex.isInContent(virtualFile) }
                }

                is Attachment.RemoteContextAttachment -> true

                is Attachment.Terminal -> true

                is Attachment.CodeSelection -> true
            }
        }
    }

    private fun subscribeToMessageBus() {
        val connection = project.messageBus.connect()
        // Drops any earlier connection so that listeners are never registered twice.
        messageBusConnection?.let {
            it.disconnect()
        }
        messageBusConnection = connection
        connection.subscribe(
            FileEditorManagerListener.FILE_EDITOR_MANAGER,
            object : FileEditorManagerListener {
                override fun fileOpened(source: FileEditorManager, file: VirtualFile) {
                    coroutineScope.launch { updateContextProviderDisplays() }
                }

                override fun fileClosed(source: FileEditorManager, file: VirtualFile) {
                    coroutineScope.launch { updateContextProviderDisplays() }
                }

                override fun selectionChanged(event: FileEditorManagerEvent) {
                    coroutineScope.launch { updateContextProviderDisplays() }
                }
            },
        )
        // The notifications flow is tied to this controller as its disposable.
        StudioBotSettingsNotificationService.getInstance()
            .notificationsFlow(this)
            .onEach {
                updateContextProviderDisplays()
            }
            .launchIn(coroutineScope)

        // flowOf emits the mode read at this moment exactly once, so this triggers a single
        // update.
        flowOf(StudioBotAppSettings.getInstance().contextSharingMode)
            .onEach {
                updateContextProviderDisplays()
            }
            .launchIn(coroutineScope)
        // initial load of context providers
        coroutineScope.launch {
            updateContextProviderDisplays()
        }
    }

    fun addUserAttachments(attachments: List<ContextDrawerAttachment>) {
        // Filtering happens here, so unfiltered attachments never reach the state.
        state.addAttachments(filterAttachments(attachments))
    }

    fun clearUserAttachments() {
        state.clearUserAttachments()
    }

    @RequiresBackgroundThread
    internal suspend fun updateContextProviderDisplays() {
        val providers = ChatContextProvider.providers
        // Snapshot of the previous list, used to carry user choices across rebuilds.
        val existingProviders = state.contextProviders

        val service = service<StudioBotAppSettings>()

        // Turning sharing off sets the list to null rather than empty; the previous enabled flags
        // are then lost.
        if (!service.isContextSharingEnabled(project)) {
            // context sharing not enabled so don't show context providers
            state.contextProviders = null
            return
        }

        val newProviderList = mutableListOf<ContextDrawerState.ContextProviderWithDisplayInfo>()
        for (provider in providers) {
            val displayInfo = provider.getContextDrawerDisplayInfo(project)

            // existing state about whether this context provider is enabled
            val existingProvider = existingProviders?.firstOrNull { it.provider == provider }
            // Priority is previous flag, then the provider's default, then true; a provider the
            // user turned off stays off even if its default is true, and a new provider with no
            // display info starts enabled.
            val enabled = existingProvider?.enabled ?: displayInfo?.enabledByDefault ?: true
            val providerWithInfo = ContextDrawerState.ContextProviderWithDisplayInfo(provider, displayInfo, enabled)
            newProviderList.add(providerWithInfo)
        }

        state.contextProviders = newProviderList
    }
}
