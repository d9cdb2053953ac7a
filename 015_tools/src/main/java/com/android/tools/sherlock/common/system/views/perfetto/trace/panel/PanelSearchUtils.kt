package com.android.tools.sherlock.common.system.views.perfetto.trace.panel

import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.ShowsTraceData
import com.android.tools.sherlock.common.system.views.perfetto.trace.tracks.TrackUiFactory
import com.android.tools.sherlock.common.system.views.perfetto.trace.tracks.slices.SlicePanel

/**
 * Finds track rows in a tree of panels: [TrackUiFactory.Single] tracks and [TrackUiFactory.Group]s, held in
 * [CopyablePanel.Group]s. Positions are in the coordinates of the panel searched, as the groups lay their shown
 * children out top to bottom (an expanded group's children start below its 25 px title row).
 */
object PanelSearchUtils {
  private const val GROUP_TITLE_HEIGHT = 25.0

  /**
   * Calls [action] with the id, the panel and the top of each track row: each shown single track, and each collapsed
   * group (an expanded group's rows are its children's).
   */
  fun forEachTrackRow(panel: Panel, action: (id: String, content: Panel, y: Double) -> Unit) {
    visit(panel, 0.0, emptyList()) { p, y, _ ->
      when (p) {
        is TrackUiFactory.Single<*> -> action(p.id, p, y)
        is TrackUiFactory.Group<*> -> if (!p.expanded) action(p.id, p, y)
      }
      true
    }
  }

  /** The single track or group with [id] under [root], shown or not. */
  fun findPanelById(root: Panel, id: String): Panel? = findWithAncestors(root) { idOf(it) == id }?.first

  /** The top of [target] in [root]'s coordinates, or null when it is not shown. */
  fun findPanelY(root: Panel, target: Panel): Double? {
    var found: Double? = null
    visit(root, 0.0, emptyList()) { p, y, _ ->
      if (p === target) found = y
      found == null
    }
    return found
  }

  /** The top of the shown row drawing the trace-processor track [trackId], or null. */
  fun findPanelYByTrackId(root: Panel, trackId: Long): Double? {
    var found: Double? = null
    visit(root, 0.0, emptyList()) { p, y, _ ->
      if (showsTrack(p, trackId) && (p !is TrackUiFactory.Group<*> || !p.expanded)) found = y
      found == null
    }
    return found
  }

  /** Expands the groups holding the panel with [id], and returns that panel (null when there is none). */
  fun findAndExpandPanel(root: Panel, id: String): Panel? = expandTo(findWithAncestors(root) { idOf(it) == id })

  /**
   * Expands the groups holding the slice track panel that draws the trace-processor track [trackId], and returns that
   * panel, or null. [showBackgroundTracks]: whether the caller shows tracks drawn in the background too.
   */
  fun findAndExpandTrack(root: Panel, trackId: Long, showBackgroundTracks: Boolean = false): SlicePanel<*>? {
    val found = findWithAncestors(root) { it is TrackUiFactory.Single<*> && it.track is SlicePanel<*> && showsTrack(it, trackId) }
    return expandTo(found)?.let { (it as TrackUiFactory.Single<*>).track as SlicePanel<*> }
  }

  /** Whether the panel with [id] is hidden by the track filter (it, or a group holding it, is filtered out). */
  fun isFilteredOut(root: Panel, id: String): Boolean {
    fun search(panel: Panel, filtered: Boolean): Boolean? {
      if (idOf(panel) == id) return filtered
      val grouper = panel as? Panel.Grouper ?: return null
      for (idx in 0 until grouper.count) {
        search(grouper.getPanelAt(idx), filtered || grouper.isFiltered(idx))?.let { return it }
      }
      return null
    }
    return search(root, false) ?: false
  }

  private fun idOf(panel: Panel): String? =
    when (panel) {
      is TrackUiFactory.Single<*> -> panel.id
      is TrackUiFactory.Group<*> -> panel.id
      else -> null
    }

  private fun showsTrack(panel: Panel, trackId: Long): Boolean {
    val content = when (panel) {
      is TrackUiFactory.Single<*> -> panel.track
      is TrackUiFactory.Group<*> -> panel.summary
      else -> return false
    }
    return (content as? ShowsTraceData)?.traceData?.traceProcessorTrackIds?.contains(trackId) == true
  }

  private fun expandTo(found: Pair<Panel, List<TrackUiFactory.Group<*>>>?): Panel? {
    found ?: return null
    found.second.forEach { it.expand() }
    return found.first
  }

  /** The first panel (depth first) matching [predicate], with the groups holding it, outermost first. */
  private fun findWithAncestors(root: Panel, predicate: (Panel) -> Boolean): Pair<Panel, List<TrackUiFactory.Group<*>>>? {
    fun search(panel: Panel, ancestors: List<TrackUiFactory.Group<*>>): Pair<Panel, List<TrackUiFactory.Group<*>>>? {
      if (predicate(panel)) return panel to ancestors
      return when (panel) {
        is TrackUiFactory.Group<*> -> search(panel.children, ancestors + panel)
        is Panel.Grouper -> (0 until panel.count).firstNotNullOfOrNull { search(panel.getPanelAt(it), ancestors) }
        else -> null
      }
    }
    return search(root, emptyList())
  }

  /**
   * Visits the shown panels under [panel] in layout order with their tops; [visitor] returns false to stop. Returns
   * false when stopped.
   */
  private fun visit(
    panel: Panel,
    y: Double,
    ancestors: List<TrackUiFactory.Group<*>>,
    visitor: (Panel, Double, List<TrackUiFactory.Group<*>>) -> Boolean,
  ): Boolean {
    if (!visitor(panel, y, ancestors)) return false
    return when (panel) {
      is TrackUiFactory.Group<*> -> !panel.expanded || visit(panel.children, y + GROUP_TITLE_HEIGHT, ancestors + panel, visitor)
      is CopyablePanel.Group -> {
        var top = y
        for (idx in 0 until panel.count) {
          if (!panel.isShown(idx)) continue
          val child = panel.getPanelAt(idx)
          if (!visit(child, top, ancestors, visitor)) return false
          top += child.preferredHeight
        }
        true
      }
      else -> true
    }
  }
}
