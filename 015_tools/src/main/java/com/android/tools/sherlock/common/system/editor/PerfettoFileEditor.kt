package com.android.tools.sherlock.common.system.editor

import com.android.tools.sherlock.common.analytics.SherlockAnalytics
import com.android.tools.sherlock.common.analytics.log
import com.android.tools.sherlock.common.system.editor.common.LazyComponentFileEditor
import com.android.tools.sherlock.common.system.perfetto.PerfettoDataKeys
import com.android.tools.sherlock.common.system.utils.Scheduler
import com.android.tools.sherlock.common.system.views.perfetto.PerfettoView
import com.android.tools.sherlock.common.system.views.perfetto.trace.TraceComponent
import com.android.tools.sherlock.common.system.views.perfetto.trace.tracks.TrackUiFactory
import com.google.wireless.android.sdk.stats.SherlockEvent
import com.intellij.ide.DataManager
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.fileEditor.FileEditor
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
 * File editor for Perfetto trace files.
 *
 * Implements [LazyComponentFileEditor] so the [PerfettoView] is only created when the component
 * is first requested.
 *
 * Participates in IDE state persistence through [setState] and [getState]. When the IDE asks for
 * the editor state, [getState] extracts and caches the current view state from the
 * [PerfettoView] and publishes it to the [PerfettoEditorStateManager] service.
 *
 * The view is registered as a child disposable of the editor, so it is disposed together with it.
 */
class PerfettoFileEditor(
  private val project: Project,
  private val file: VirtualFile,
) : LazyComponentFileEditor() {

  /**
   * Stays null until createActualComponent runs, so callers must handle the editor before its view
   * exists.
   */
  var perfettoView: PerfettoView? = null
    private set

  /** The last captured editor state. */
  internal var lastState: PerfettoFileEditorState? = null

  override fun createActualComponent(): JComponent {
    logTraceOpenedEvent()

    val view = PerfettoView(this, project, file)
    perfettoView = view

    // setState can arrive before the component is created; the stored state is applied here once
    // the view exists.
    val savedState = lastState
    if (savedState != null) {
      view.applyState(savedState)
    }

    LOG.info("Perfetto file editor opened for file: ${file.path}")
    // Tying the view to this editor disposes it along with the editor.
    Disposer.register(this, view)
    return view
  }

  private fun logTraceOpenedEvent() {
    // Logging runs off the calling thread, so the project may already be disposed when the task
    // starts.
    Scheduler.EXECUTOR.execute {
      if (project.isDisposed) {
        return@execute
      }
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
      SherlockEvent.PerfettoTraceOpenedMetadata.newBuilder()
        .setTraceOrigin(traceOrigin)
        .build()
        .let {
          SherlockAnalytics.sherlockEvent(SherlockEvent.Type.PERFETTO_TRACE_OPENED)
            .setPerfettoTraceOpenedMetadata(it)
        }
        .log()
    }
  }

  override fun getFile(): VirtualFile = file

  @Nls(capitalization = Nls.Capitalization.Title)
  override fun getName(): String = file.name

  override fun dispose() {
    // If the editor state is being disposed, try to capture state one more time if a view is active
    captureAndSaveState()
    // The PerfettoView (and everything owned under `this` scope) is
    // disposed automatically by Disposer since it was registered under `this`.
  }

  override fun getPreferredFocusedComponent(): JComponent? = perfettoView?.getPreferredFocusedComponent()

  override fun isModified(): Boolean = false

  override fun isValid(): Boolean = true

  override fun addPropertyChangeListener(listener: PropertyChangeListener) {}

  override fun removePropertyChangeListener(listener: PropertyChangeListener) {}

  /**
   * Applies the previously saved state from IDE session persistence.
   */
  override fun setState(state: FileEditorState) {
    // States of any other type are ignored and lastState is left unchanged.
    if (state !is PerfettoFileEditorState) return

    lastState = state
    perfettoView?.applyState(state)
  }

  /**
   * Saves and returns the current editor state.
   * If the view is active, it proactively visits and captures the latest UI state directly.
   */
  override fun getState(level: FileEditorStateLevel): FileEditorState {
    // Proactively try to capture the latest state if the view is active.
    val captured = captureAndSaveState()
    // Null means there is no view or its content is not a TraceComponent, so nothing live could be
    // read.
    if (captured != null) {
      return captured
    }

    // Fallback to the last known state, or create a default empty one
    return lastState ?: PerfettoFileEditorState()
  }

  /**
   * Captures the current UI state directly from the [PerfettoView]'s active components,
   * updates [lastState], and synchronizes it to the [PerfettoEditorStateManager]
   * for project-wide UI sync.
   */
  private fun captureAndSaveState(): PerfettoFileEditorState? {
    // Without a view, or with non-trace content, nothing is captured and lastState is kept as is.
    val view = perfettoView ?: return null
    val content = view.currentContent
    if (content !is TraceComponent) return null

    val newState = PerfettoFileEditorState()

    val traceState = content.state
    val flagHandler = content.flagHandler

    // Viewport scroll
    newState.scrollOffset = content.verticalScrollOffset

    // Group holding the pinned panels
    val pinnedGroup = content.pinnedRootPanel.group

    // File path, trace id and visible time range
    newState.filePath = file.path
    newState.traceUuid = traceState.traceMetadata.traceUuid ?: ""
    newState.visibleStartNs = traceState.visibleTime.startNs
    newState.visibleEndNs = traceState.visibleTime.endNs

    // Flags/bookmark markers
    newState.bookmarks.putAll(flagHandler.flags)

    // Show/hide vsync lines
    newState.showVsyncHighlights = traceState.vsyncHighlightsState.showVsyncHighlights

    // Capture pinned panel IDs from the pinned root panel
    for (i in 0 until pinnedGroup.count) {
      val panel = pinnedGroup.getPanelAt(i)
      // Only Single and Group panels are recorded, in pinned-group order; other panel kinds are
      // skipped.
      if (panel is TrackUiFactory.Single<*>) {
        newState.pinnedPanelIds.add(panel.id)
      } else if (panel is TrackUiFactory.Group<*>) {
        newState.pinnedPanelIds.add(panel.id)
      }
    }

    // Only a state captured from a live view is marked initialized, unlike the empty fallback
    // state returned by getState.
    newState.isInitialized = true
    lastState = newState

    // Synchronously publish to the project-level PerfettoEditorStateManager
    project.getService(PerfettoEditorStateManager::class.java).updateState(file, newState)

    return newState
  }

  companion object {
    private val LOG = Logger.getInstance(PerfettoFileEditor::class.java)
  }
}

/**
 * Returns the [PerfettoFileEditor] for this [FileEditor].
 *
 * If this editor is not itself a [PerfettoFileEditor], the [PerfettoFileEditor] is looked up in
 * the data context of this editor's component.
 */
fun FileEditor.getPerfettoFileEditor(): PerfettoFileEditor? {
  // A direct cast is tried first. Otherwise the editor is looked up in the component's data
  // context, and the result is null if neither yields one.
  return this as? PerfettoFileEditor
    ?: DataManager.getInstance().getDataContext(component).getData(PerfettoDataKeys.FILE_EDITOR)
}
