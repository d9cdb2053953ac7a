/*
 * Answers trace-viewer queries for one project by reading its open editor tabs and turning each
 * Perfetto editor into an OpenViewer record with an id, a default-target flag and a load state.
 * The suspend methods read those tabs on Dispatchers.EDT. resolveViewer picks one viewer, either
 * by id or by the default target, and wraps its query engine in a controller. That controller's
 * callbacks list the tabs again on every call, so a tab that closes or reloads is noticed later
 * instead of being held. SelectionListener feeds tab-selection changes into the same tabRegistry
 * that listOpenViewersInternal consults.
 */
package com.android.tools.sherlock.common.perfetto.control

import com.android.tools.sherlock.common.ai.EditorTabRegistry
import com.android.tools.sherlock.common.system.editor.PerfettoFileEditor
import com.android.tools.sherlock.common.system.editor.getPerfettoFileEditor
import com.android.tools.sherlock.common.system.views.common.ErrorView
import com.android.tools.sherlock.common.system.views.perfetto.trace.TraceComponent
import com.intellij.openapi.application.EDT
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorManagerEvent
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.project.Project
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Default [TraceViewerService], one per [Project]. */
class TraceViewerServiceImpl(private val project: Project) : TraceViewerService {

  private val tabRegistry =
    EditorTabRegistry<PerfettoFileEditor>(idPrefix = "viewer") {
      "The requested trace viewer isn't open."
    }

  /** Re-targets the default trace viewer whenever focus moves between trace tabs. */
  class SelectionListener(private val project: Project) : FileEditorManagerListener {
    override fun selectionChanged(event: FileEditorManagerEvent) {
      val editor = event.newEditor?.getPerfettoFileEditor() ?: return
      // The safe cast makes this a silent no-op when the registered service is another
      // implementation.
      val service = TraceViewerService.getInstance(project) as? TraceViewerServiceImpl ?: return
      service.tabRegistry.onSelected(editor)
    }
  }

  override suspend fun listOpenViewers(): List<OpenViewerInfo> = withContext(Dispatchers.EDT) {
    listOpenViewersInternal().map { it.info }
  }

  override suspend fun resolveViewer(viewerId: String?): TraceViewerController =
    withContext(Dispatchers.EDT) {
      val entries = listOpenViewersInternal()
      val target =
        if (viewerId != null) {
          entries.find { it.info.viewerId == viewerId }
            ?: throw TraceViewerException(tabRegistry.missingMessage(viewerId))
        } else {
          // With no id given, an empty list fails with the no-trace message; otherwise only the
          // entry flagged isDefaultTarget is accepted.
          when {
            entries.isEmpty() -> throw TraceViewerException(NO_OPEN_TRACE_MESSAGE)
            else ->
              entries.find { it.info.isDefaultTarget }
                ?: throw TraceViewerException("Several traces are open and none is selected.")
          }
        }
      // A tab whose view has not produced a TraceComponent fails here with the state-specific
      // reason from notReadyMessage.
      val trace =
        target.loadedTrace ?: throw TraceViewerException(notReadyMessage(target))
      // The query engine is captured once, but both lambdas look the viewer up by id again on each
      // call.
      TraceViewerControllerImpl(
        qe = trace.state.qe,
        isViewerClosed = { listOpenViewersInternal().none { e -> e.info.viewerId == target.info.viewerId } },
        findCurrentTrace = { findCurrentTrace(target.info.viewerId) },
        viewerId = target.info.viewerId,
      )
    }

  /**
   * Resolves [viewerId] to its current [TraceComponent], throwing a [TraceViewerException] (with a
   * concrete reason) when the viewer is gone, still loading, failed, or its view isn't initialized.
   */
  private fun findCurrentTrace(viewerId: String): TraceComponent {
    val viewer = listOpenViewersInternal().find { it.info.viewerId == viewerId }
      ?: throw TraceViewerException(tabRegistry.missingMessage(viewerId))
    val trace =
      viewer.loadedTrace ?: throw TraceViewerException(notReadyMessage(viewer))
    // Querying only needs DATA_LOADED, but reading the view also needs isUiInitialized
    // (UI_RENDERED), so this check is stricter than resolveViewer's.
    return trace.takeIf { it.state.isUiInitialized }
      ?: throw TraceViewerException(
        "The trace in '${viewer.fileName}' has loaded and can be queried, but its view can't " +
          "be read until its tab is shown."
      )
  }

  private class OpenViewer(
    val info: OpenViewerInfo,
    val fileName: String,
    val loadedTrace: TraceComponent?,
  )

  /** Every open trace viewer, as listed by [tabRegistry]. */
  private fun listOpenViewersInternal(): List<OpenViewer> {
    val fileEditorManager = FileEditorManager.getInstance(project)
    /**
     * mapNotNull drops editors that are not Perfetto editors, and each tab carries its file name
     * into the snapshot.
     */
    val entries = fileEditorManager.allEditors
      .mapNotNull { it.getPerfettoFileEditor() }
      .map { EditorTabRegistry.Snapshot.Tab(it, it.getFile().name) }
    /**
     * selectedEditors can hold one editor per split, while selectedEditor is the single focused
     * one; both go to the registry.
     */
    val selected = fileEditorManager.selectedEditors.mapNotNull {
      it.getPerfettoFileEditor()
    }.toSet()
    val select = fileEditorManager.selectedEditor?.getPerfettoFileEditor()
    return tabRegistry.list(EditorTabRegistry.Snapshot(entries, selected, select)).map { entry ->
      val view = entry.key.perfettoView
      val content = view?.currentContent
      val trace = content as? TraceComponent
      // The order of branches matters: a missing view means NOT_STARTED, and a TraceComponent wins
      // over an ErrorView check. Any other content counts as LOADING.
      val traceLoadState =
        when {
          view == null -> TraceLoadState.NOT_STARTED
          trace != null ->
            if (trace.state.isUiInitialized) TraceLoadState.UI_RENDERED else TraceLoadState.DATA_LOADED
          content is ErrorView -> TraceLoadState.FAILED
          else -> TraceLoadState.LOADING
        }
      OpenViewer(
        info =
          OpenViewerInfo(
            viewerId = entry.id,
            path = entry.key.getFile().path,
            isDefaultTarget = entry.isDefaultTarget,
            tabPlacement = entry.tabPlacement,
            traceLoadState = traceLoadState,
          ),
        fileName = entry.fileName,
        loadedTrace = trace,
      )
    }
  }

  /** Explains why [viewer] has no loaded trace yet. */
  private fun notReadyMessage(viewer: OpenViewer): String =
    when (viewer.info.traceLoadState) {
      // This is only called when loadedTrace is null, so in practice the else branch covers
      // LOADING.
      TraceLoadState.NOT_STARTED ->
        "The trace in '${viewer.fileName}' hasn't loaded because its tab hasn't been shown yet."
      TraceLoadState.FAILED -> "The trace in '${viewer.fileName}' failed to load."
      else -> "The trace in '${viewer.fileName}' is still loading."
    }

  private companion object {
    const val NO_OPEN_TRACE_MESSAGE = "No trace is open in the trace viewer."
  }
}
