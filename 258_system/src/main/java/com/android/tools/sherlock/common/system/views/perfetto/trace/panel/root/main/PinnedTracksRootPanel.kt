/*
 * Maintains the pinned-tracks section, keeping one panel for each pinned track id from
 * `PinnedPanelsState`. A full rebuild happens on UI-state initialization and whenever the pinned
 * set is reloaded. Single pin and unpin events add or remove one panel incrementally. The listener
 * is registered at construction, and the `trackPanels` map mirrors the group's contents so that
 * later events can find and deduplicate panels. If the pinned state is null, no listener is
 * registered and the section stays empty.
 */
package com.android.tools.sherlock.common.system.views.perfetto.trace.panel.root.main

import com.android.tools.sherlock.common.system.perfetto.models.state.PerfettoTraceState
import com.android.tools.sherlock.common.system.perfetto.models.state.PinnedPanelsState
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.FlagHandler
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.FlowHandler
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.HighlightHandler
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.Panel
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.interaction.TrackSelectionHandler
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.interaction.VerticalScrollModel
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.root.common.TracksRootPanel
import com.android.tools.sherlock.common.system.views.perfetto.trace.tracks.TrackUiFactory

import java.util.HashMap

/**
 * Root panel for pinned tracks section. Contains previews of pinned tracks.
 */
class PinnedTracksRootPanel(
  traceState: PerfettoTraceState,
  verticalScrollModel: VerticalScrollModel,
  pinnedPanelsState: PinnedPanelsState?,
  flagHandler: FlagHandler,
  highlightHandler: HighlightHandler,
  flowHandler: FlowHandler,
  selectionHandler: TrackSelectionHandler,
  isTraceFocused: () -> Boolean = { true },
) : TracksRootPanel(
  traceState,
  highlightHandler,
  verticalScrollModel,
  flagHandler,
  flowHandler,
  selectionHandler,
  isTraceFocused
) {
  // Kept as a property because the listener and `createUi` need it after construction, not only
  // during init.
  private val pinnedPanelsState: PinnedPanelsState? = pinnedPanelsState

  // Keyed by track id and holding the same panels as `group`. It is used to reject repeated pins
  // and to find the panel to remove on unpin.
  private val trackPanels = HashMap<String, Panel>()

  init {
    setupPinnedPanelsListener()
  }

  private fun setupPinnedPanelsListener() {
    pinnedPanelsState?.addListener(object : PinnedPanelsState.Listener {
      override fun onPinnedPanelsReloaded() {
        createUi()
        state.notifyLayoutChanged()
      }

      // An id whose track is not in `state.tracks` produces no panel and no layout notification.
      override fun onPanelPinned(id: String) {
        if (trackPanels.containsKey(id)) {
          // Don't allow pinning the same panel twice.
          return
        }
        val panelToAdd = createPinnedTrackPanel(id)
        if (panelToAdd != null) {
          trackPanels[id] = panelToAdd
          group.add(panelToAdd)
          // An incremental add passes the new panel to the layout notification. Reload and unpin
          // notify without naming a panel.
          state.notifyLayoutChanged(panelToAdd)
        }
      }

      // Unpinning an id that has no panel is ignored.
      override fun onPanelUnpinned(id: String) {
        val panel = trackPanels.remove(id)
        if (panel != null) {
          group.remove(panel)
          state.notifyLayoutChanged()
        }
      }
    })
  }

  override fun onUiStateInitialized() {
    createUi()
    state.notifyLayoutChanged()
  }

  private fun createUi() {
    group.clear()
    // The map is cleared together with the group so that ids dropped by a reload can be pinned
    // again.
    trackPanels.clear()
    // Pinned ids with no matching track are skipped, so the map can end up with fewer entries than
    // `pinnedPanels`.
    pinnedPanelsState?.pinnedPanels?.forEach { trackId ->
      val panel = createPinnedTrackPanel(trackId)
      if (panel != null) {
        trackPanels[trackId] = panel
        group.add(panel)
      }
    }
  }

  // Returns null when `trackId` is not in `state.tracks`. Otherwise it copies the pinned UI
  // according to its kind: a `Single` gets a separator plus the hierarchy path, a `Group` gets the
  // path, and any other kind is copied without a path.
  private fun createPinnedTrackPanel(trackId: String): Panel? {
    val track = state.tracks.findElement(trackId) ?: return null
    val panel = track.createPinnedUi(state, pinnedPanelsState)
    val hierarchyPath = state.tracks.getHierarchyPath(trackId)

    return when (panel) {
      is TrackUiFactory.Single<*> -> {
        panel.copyWithSeparator(0, hierarchyPath)
      }

      is TrackUiFactory.Group<*> -> {
        panel.copy(0, hierarchyPath)
      }

      else -> {
        panel.copy(0)
      }
    }
  }
}
