/*
 * Tracks the trace viewer editors open in the project and hands out controllers bound to one of
 * them. Each public call takes a fresh snapshot on the EDT from FileEditorManager's editors and
 * gives every editor a lasting "viewer-N" ID. It also remembers file names so that errors can
 * still name a viewer that has closed. A nested listener records the last selected viewer, which
 * is used to pick a default target. Controllers look their viewer up again by ID on each use
 * instead of holding the trace.
 */
package com.android.tools.sherlock.common.perfetto.control

import com.android.tools.sherlock.common.system.editor.PerfettoFileEditor
import com.android.tools.sherlock.common.system.editor.perfettoFileEditor
import com.android.tools.sherlock.common.system.views.common.ErrorView
import com.android.tools.sherlock.common.system.views.perfetto.trace.TraceComponent
import com.intellij.openapi.application.EDT
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorManagerEvent
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.project.Project
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.awt.Component
import java.lang.ref.WeakReference
import java.util.HashMap
import java.util.WeakHashMap

/** Resolves viewer entries through FileEditorManager's open file editors. */
internal class TraceViewerServiceImpl(private val project: Project) : TraceViewerService {

  /** Records the viewer selected after FileEditorManager commits the new selection event. */
  internal class SelectionListener(
    private val project: Project,
  ) : FileEditorManagerListener {

    /**
     * Deselection (a null new editor) and non-Perfetto editors return early, so the previous
     * selection is kept; the safe cast skips the update when the registered service isn't this
     * implementation.
     */
    override fun selectionChanged(event: FileEditorManagerEvent) {
      val newEditor = event.newEditor ?: return
      val viewer =
        newEditor.perfettoFileEditor ?: return
      (TraceViewerService.getInstance(project) as? TraceViewerServiceImpl)
        ?.lastSelectedViewer = WeakReference(viewer)
    }
  }

  /**
   * Only ever increments, so IDs are never reused: closing viewer-2 and then opening another file
   * gives viewer-3, and a stale ID can't reach a different tab.
   */
  private var nextViewerNumber = 1

  // Keys stay weak so closed editors drop out; their viewer IDs survive only in the file name map.
  private val viewerIds = WeakHashMap<PerfettoFileEditor, String>()
  /**
   * Entries are never removed, so missingViewerMessage can still name the file of a closed viewer.
   */
  private val fileNameByViewerId = HashMap<String, String>()
  /**
   * Held weakly so that a remembered selection doesn't keep a closed editor alive.
   */
  private var lastSelectedViewer = WeakReference<PerfettoFileEditor?>(null)

  override suspend fun listOpenViewers(): List<OpenViewerInfo> =
    withContext(Dispatchers.EDT) { listOpenViewersInternal().map { it.info } }

  override suspend fun resolveViewer(viewerId: String?): TraceViewerController =
    withContext(Dispatchers.EDT) {
      // Build both the public context and its opaque handle in one EDT snapshot.
      val viewers = listOpenViewersInternal()
      val viewer =
        if (viewerId != null) {
          viewers.firstOrNull { it.info.viewerId == viewerId }
            ?: throw TraceViewerException(missingViewerMessage(viewerId))
        } else {
          // Without an ID, a default target is required, so two open viewers with none focused,
          // singly visible or last selected end up in the error below.
          when {
            viewers.isEmpty() -> throw TraceViewerException(NO_OPEN_TRACE_MESSAGE)
            else ->
              viewers.firstOrNull { it.info.isDefaultTarget }
                ?: throw TraceViewerException(
                  "Several traces are open and none is selected.",
                )
          }
        }
      // Throws for NOT_STARTED, LOADING and FAILED; DATA_LOADED passes because querying needs only
      // the loaded trace, not its rendered view.
      val trace =
        viewer.loadedTrace ?: throw TraceViewerException(notReadyMessage(viewer.info))

      val targetId = viewer.info.viewerId
      // Both lambdas capture only the ID and scan the open editors again on every call, so they
      // see closing and reloading as they happen.
      TraceViewerControllerImpl(
        query = trace.state.qe,
        isClosed = { listOpenViewersInternal().none { it.info.viewerId == targetId } },
        findCurrentTrace = { findCurrentTrace(targetId) },
        viewerId = targetId,
      )
    }

  /**
   * Fails in three ways: the viewer is closed, its trace isn't loaded, or its UI hasn't been
   * initialized yet.
   */
  private fun findCurrentTrace(viewerId: String): TraceComponent {
    // Look the viewer up again on every call instead of holding on to a loaded-trace reference.
    val viewer =
      listOpenViewersInternal().firstOrNull { it.info.viewerId == viewerId }
        ?: throw TraceViewerException(missingViewerMessage(viewerId))
    val trace =
      viewer.loadedTrace ?: throw TraceViewerException(notReadyMessage(viewer.info))
    if (!trace.state.isUiInitialized) {
      throw TraceViewerException(
        "The trace in '${fileNameOf(viewer.info)}' has loaded and can be queried, but its view can't " +
          "be read until its tab is shown.",
      )
    }
    return trace
  }

  private class OpenViewer(val info: OpenViewerInfo, val loadedTrace: TraceComponent?)

  private fun listOpenViewersInternal(): List<OpenViewer> {
    val fileEditorManager = FileEditorManager.getInstance(project)
    val editors = fileEditorManager.allEditors.mapNotNull { it.perfettoFileEditor }
    val visibleEditors =
      fileEditorManager.selectedEditors.mapNotNull { it.perfettoFileEditor }
    val focusedEditor = fileEditorManager.selectedEditor?.perfettoFileEditor
    /**
     * Priority is the focused editor, then the only visible one, then the last selected if it's
     * still open, then the only open viewer. Two split panes both showing traces while focus is
     * elsewhere fall through to the last selection. If every step is null, no entry is marked as
     * the default.
     */
    val defaultTarget =
      focusedEditor
        ?: visibleEditors.singleOrNull()
        ?: lastSelectedViewer.get().takeIf { it != null && it in editors }
        ?: editors.singleOrNull()

    return editors.map { editor ->
      val view = editor.perfettoView
      val content: Component? = view?.currentContent
      val loadedTrace = content as? TraceComponent
      // A loaded TraceComponent is checked before ErrorView; any other content under an existing
      // view counts as LOADING.
      val state =
        when {
          view == null -> TraceLoadState.NOT_STARTED
          loadedTrace != null ->
            if (loadedTrace.state.isUiInitialized) TraceLoadState.UI_RENDERED
            else TraceLoadState.DATA_LOADED
          content is ErrorView -> TraceLoadState.FAILED
          else -> TraceLoadState.LOADING
        }
      // getOrPut keeps an editor's ID the same across snapshots, and the counter moves only for
      // editors not seen before.
      val viewerId = viewerIds.getOrPut(editor) { viewerId(nextViewerNumber++) }
      fileNameByViewerId[viewerId] = editor.file.name
      OpenViewer(
        info =
          OpenViewerInfo(
            viewerId = viewerId,
            path = editor.file.path,
            isDefaultTarget = editor === defaultTarget,
            tabPlacement =
              if (editor in visibleEditors) TabPlacement.VISIBLE else TabPlacement.BACKGROUND,
            traceLoadState = state,
          ),
        loadedTrace = loadedTrace,
      )
    }
  }

  private fun viewerId(number: Int): String = "viewer-$number"

  private fun missingViewerMessage(viewerId: String): String =
    fileNameByViewerId[viewerId]?.let(::tabClosedMessage)
      ?: "The requested trace viewer isn't open."

  /**
   * getValue throws if the entry is missing; callers pass info from a snapshot that has just
   * recorded the name.
   */
  private fun fileNameOf(info: OpenViewerInfo): String =
    fileNameByViewerId.getValue(info.viewerId)

  private fun notReadyMessage(info: OpenViewerInfo): String =
    when (info.traceLoadState) {
      TraceLoadState.NOT_STARTED ->
        "The trace in '${fileNameOf(info)}' hasn't loaded because its tab hasn't been shown yet."
      TraceLoadState.FAILED -> "The trace in '${fileNameOf(info)}' failed to load."
      else -> "The trace in '${fileNameOf(info)}' is still loading."
    }

  private companion object {
    const val NO_OPEN_TRACE_MESSAGE = "No trace is open in the trace viewer."
  }
}
