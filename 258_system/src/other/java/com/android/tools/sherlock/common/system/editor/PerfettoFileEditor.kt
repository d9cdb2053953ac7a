package com.android.tools.sherlock.common.system.editor

import com.android.tools.sherlock.common.analytics.SherlockAnalytics
import com.android.tools.sherlock.common.analytics.log
import com.android.tools.sherlock.common.system.editor.common.LazyComponentFileEditor
import com.android.tools.sherlock.common.system.utils.Scheduler
import com.android.tools.sherlock.common.system.views.perfetto.PerfettoView
import com.android.tools.sherlock.common.system.views.perfetto.trace.TraceComponent
import com.android.tools.sherlock.common.system.views.perfetto.trace.tracks.TrackUiFactory
import com.google.wireless.android.sdk.stats.SherlockEvent
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.fileEditor.FileEditorState
import com.intellij.openapi.fileEditor.FileEditorStateLevel
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import java.beans.PropertyChangeListener
import javax.swing.JComponent
import org.jetbrains.annotations.Nls

/**
 * Instance of the Perfetto trace file editor.
 *
 * This [FileEditor] is responsible for managing the lifecycle of the trace visualization
 * ([PerfettoView]) and its associated state. It creates the UI upon opening the file
 * and holds the state in memory while open.
 *
 * The state for this editor (e.g., scroll position, zoom level, bookmarks) is not persisted
 * directly to XML. Instead, it is updated in-memory and delegated to the
 * [PerfettoEditorStateManager] when the IDE saves the workspace.
 */
class PerfettoFileEditor(
    private val project: Project,
    override val file: VirtualFile,
) : LazyComponentFileEditor() {

    /**
     * Stays null until createActualComponent runs. While it is null, no state can be captured.
     */
    private var perfettoView: PerfettoView? = null

    /**
     * Holds the state from setState or the last UI capture. It outlives the view, so getState can
     * still return it.
     */
    internal var lastState: PerfettoFileEditorState? = null
    companion object {
        private val LOG = Logger.getInstance(PerfettoFileEditor::class.java)
    }

    override fun createActualComponent(): JComponent {
        logTraceOpenedEvent()

        val view = PerfettoView(
            perfettoFileEditor = this,
            project = project,
            virtualFile = file,
        )
        perfettoView = view

        // After the view is created, apply the last known state if it exists.
        lastState?.let { view.applyState(it) }

        LOG.info("Perfetto file editor opened for file: ${file.path}")
        // The view is tied to this editor's lifetime and is disposed along with it.
        Disposer.register(this, view)

        return view
    }

    private fun logTraceOpenedEvent() {
        // Logging runs on Scheduler.EXECUTOR rather than the caller's thread. Nothing is logged if
        // the project is disposed or the file is no longer valid.
        Scheduler.EXECUTOR.execute {
            if (project.isDisposed) return@execute

            val traceOrigin =
                runReadAction {
                    if (!file.isValid) {
                        return@runReadAction null
                    }
                    if (ProjectFileIndex.getInstance(project).isInContent(file)) {
                        SherlockEvent.PerfettoTraceOpenedMetadata.PerfettoTraceOrigin.PERFETTO_TRACE_ORIGIN_PROJECT
                    } else {
                        SherlockEvent.PerfettoTraceOpenedMetadata.PerfettoTraceOrigin.PERFETTO_TRACE_ORIGIN_EXTERNAL
                    }
                } ?: return@execute

            val metadata =
                SherlockEvent.PerfettoTraceOpenedMetadata
                    .newBuilder()
                    .setTraceOrigin(traceOrigin)
                    .build()

            val event =
                SherlockAnalytics
                    .sherlockEvent(SherlockEvent.Type.PERFETTO_TRACE_OPENED)
                    .setPerfettoTraceOpenedMetadata(metadata)

            log(event)
        }
    }

    @Nls(capitalization = Nls.Capitalization.Title)
    override fun getName(): String = file.name

    /**
     * Sets the editor's state to the given [state].
     *
     * This is called by the framework on startup when a file is opened and the project's
     * saved state needs to be applied. It stores the state and, if the UI is already
     * created, applies it immediately.
     */
    override fun setState(state: FileEditorState) {
        if (state !is PerfettoFileEditorState) return
        lastState = state
        // If the view is not created yet, the state waits in lastState until createActualComponent
        // applies it.
        perfettoView?.applyState(state)
    }

    /**
     * This has side effects: a successful capture also replaces lastState and the manager's cached
     * state.
     */
    override fun getState(level: FileEditorStateLevel): FileEditorState {
        // First, capture the latest state from the UI. This updates `lastState` as a side effect.
        val capturedState = captureAndSaveState()
        // If capture was successful, return the fresh state.
        if (capturedState != null) {
            return capturedState
        }
        // If capture failed (e.g., UI is not yet created), return the last known state.
        return lastState ?: PerfettoFileEditorState()
    }

    /**
     * Captures the current UI state and saves it to the internal `lastState` cache.
     * This ensures that even if the UI is destroyed later, the state is preserved in memory.
     *
     * @return The newly captured state, or null if it could not be captured.
     */
    private fun captureAndSaveState(): PerfettoFileEditorState? {
        // 1. Check if the view exists AND if the component inside it has been created.
        val view = perfettoView ?: return null
        // Until the view shows a TraceComponent, nothing is captured and the previous lastState is
        // kept.
        val traceComponent = view.currentContent as? TraceComponent ?: return null

        // 2. SAFE: The component is not null, so we can get a valid state.
        val newState = PerfettoFileEditorState()
        val traceState = traceComponent.state
        val flagHandler = traceComponent.flagHandler

        newState.scrollOffset = traceComponent.verticalScrollOffset

        val panelState = traceComponent.pinnedRootPanel.group

        newState.filePath = file.path
        newState.traceUuid = traceState.traceMetadata.traceUuid
        newState.visibleStartNs = traceState.visibleTime.startNs
        newState.visibleEndNs = traceState.visibleTime.endNs
        newState.bookmarks.putAll(flagHandler.flags)
        newState.showVsyncHighlights = traceState.vsyncHighlightsState.showVsyncHighlights

        // Ids are added in the pinned panel order. Panels that are neither Single nor Group
        // contribute nothing.
        for (i in 0 until panelState.count) {
            val panel = panelState.getPanelAt(i)
            when (panel) {
                is TrackUiFactory.Single -> newState.pinnedPanelIds.add(panel.id)
                is TrackUiFactory.Group -> newState.pinnedPanelIds.add(panel.id)
            }
        }

        // Only states captured from a live UI are marked initialized. Default-constructed states
        // keep false.
        newState.isInitialized = true

        // 3. Update the state manager and the local cache.
        lastState = newState
        // The manager's writeState prefers this cached state over the one the IDE passes in.
        project.getService(PerfettoEditorStateManager::class.java).updateState(file, newState)

        return newState
    }

    override fun addPropertyChangeListener(listener: PropertyChangeListener) {
        // Property changes are not tracked.
    }

    override fun removePropertyChangeListener(listener: PropertyChangeListener) {
        // Property changes are not tracked.
    }

    override fun getPreferredFocusedComponent(): JComponent? {
        return perfettoView?.getPreferredFocusedComponent()
    }

    override fun isModified(): Boolean {
        // The editor is always considered "unmodified".
        return false
    }

    override fun isValid(): Boolean = true

    /**
     * Capturing here keeps the last UI state in the manager after the editor closes.
     */
    override fun dispose() {
        // Capture the latest state from the UI to be available in memory.
        captureAndSaveState()
    }
}
