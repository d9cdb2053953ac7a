/*
 * Reads the trace component returned by findCurrentTrace and turns its live models into plain
 * snapshot values: the viewport, selections, area selection, pinned and visible tracks, bookmarks,
 * counts and metadata. Each public call asks for the current trace afresh and reads everything on
 * the EDT, so nothing is kept between calls. Each selection kind is mapped to a SelectedItems
 * entry with a query table name, up to MAX_LISTED_ITEMS sample rows and a time range built by
 * computeTimeRange over every row. Track descriptions all go through trackInfo, which combines the
 * track config element, its hierarchy path and the panel's ShowsTraceData.
 */
package com.android.tools.sherlock.common.perfetto.control

import com.android.tools.sherlock.common.system.perfetto.TimeSpan
import com.android.tools.sherlock.common.system.perfetto.models.ThreadInfo
import com.android.tools.sherlock.common.system.perfetto.models.selection.Selection
import com.android.tools.sherlock.common.system.perfetto.models.state.PerfettoTraceState
import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.ShowsTraceData
import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.TrackConfig
import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.TrackKind
import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.TrackTraceData
import com.android.tools.sherlock.common.system.perfetto.models.tracks.cpu.CpuSlices
import com.android.tools.sherlock.common.system.perfetto.models.tracks.slices.Slices
import com.android.tools.sherlock.common.system.perfetto.models.tracks.slices.threads.ThreadSliceDataHandler
import com.android.tools.sherlock.common.system.perfetto.models.tracks.threads.ThreadTrack
import com.android.tools.sherlock.common.system.views.perfetto.trace.TraceComponent
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.HighlightHandler
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.Panel
import com.intellij.openapi.application.EDT
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reader over the active trace viewer. Builds [TraceStateSnapshot] from live models on the EDT.
 * State is read-through — no listener registration, no accumulated history.
 */
class TraceViewReader(private val findCurrentTrace: () -> TraceComponent) {

  private companion object {
    /**
     * Caps only the sample rows listed per selection; counts and time ranges still cover every
     * selected row.
     */
    const val MAX_LISTED_ITEMS = 20
  }

  /**
   * Everything is read inside one EDT block with no suspension point, so other EDT tasks cannot
   * change the models partway through building a snapshot.
   */
  suspend fun getState(): TraceStateSnapshot = withContext(Dispatchers.EDT) {
    val trace = findCurrentTrace()
    val state = trace.state

    // Headless thread containers are left out of processCount only; the thread total below still
    // sums utids over every process, including those.
    val nonHeadlessProcesses = state.processes.filterNot { it.isHeadlessThreadContainer() }
    val timeline = state.visibleTime
    val current = state.traceTime

    // With an area selection, slice time ranges are clipped to the highlighted area.
    val highlight = trace.highlightHandler.highlight
    // The highlight is passed on only when the state marks an area selection; null means slice
    // ranges are not clipped.
    val areaSelectionTime =
        when (state.isAreaSelection) {
          true -> highlight
          else -> null
        }
    val selectedItems = buildList {
      // Selections with a zero count are skipped, so every listed entry has at least one row.
      state.selections?.forEach { kind, selection ->
        if (selection.count > 0) {
          add(selectedItems(kind, selection, state, areaSelectionTime))
        }
      }
    }

    val selectionArea = selectedArea(trace)
    val viewingHighlight = trace.highlightHandler.highlight
    // A non-empty highlight counts as a highlight range only when it is not an area selection, so
    // an area selection shows up in selectedArea alone.
    val viewingRange =
        when {
          !viewingHighlight.isEmpty && !trace.highlightHandler.hasAreaSelection -> viewingHighlight
          else -> null
        }

    // A missing pinned-panels state yields an empty list rather than null.
    val pinned =
        (trace.pinnedPanelsState?.pinnedPanels ?: emptySet()).map { trackInfo(trace, it) }
    // Bookmarks are the flag map's keys, in that map's iteration order.
    val bookmarks = trace.flagHandler.flags.keys.toList()

    var totalThreads = 0
    state.processes.forEach { totalThreads += it.utids.size }

    // trackCount counts leaf tracks through nested groups, and the metadata map drops the
    // trace_config_pbtxt entry.
    TraceStateSnapshot(
        viewport = timeline,
        traceBounds = current,
        selection = selectedItems,
        selectedArea = selectionArea,
        highlightRange = viewingRange,
        pinnedTracks = pinned,
        bookmarks = bookmarks,
        processCount = nonHeadlessProcesses.size,
        threadCount = totalThreads,
        trackCount = countTracks(state.tracks.elements),
        metadata =
            state.traceMetadata.metadata
                .filterNot { it.name == "trace_config_pbtxt" }
                .associate { it.name to it.value },
    )
  }

  suspend fun getVisibleTracks(): List<VisibleTrack> = withContext(Dispatchers.EDT) {
    val trace = findCurrentTrace()
    val out = mutableListOf<VisibleTrack>()
    // Rows are added in the order the callback reports them, each with its pinned and
    // fully-visible flags.
    trace.forEachVisibleTrackRow { trackId, isPinned, isFullyVisible ->
      out.add(VisibleTrack(trackInfo(trace, trackId), isPinned, isFullyVisible))
    }
    out
  }

  private fun selectedArea(trace: TraceComponent): SelectedArea? {
    val handler = trace.highlightHandler
    // Without an area selection there is no covered-track list, so null is returned.
    if (!handler.hasAreaSelection) return null
    val hits = mutableListOf<TrackInfo>()
    // Walks the whole track tree and keeps leaves whose ids are in areaTrackIds, in tree order.
    addCoveredTracks(handler, hits, trace, trace.state.tracks.elements)
    return SelectedArea(handler.highlight, hits)
  }

  /**
   * By default the panel is looked up by id. An unknown element falls back to the id as name and
   * TrackKind.UNKNOWN, and content that is not ShowsTraceData gives TrackTraceData.NONE.
   */
  fun trackInfo(
      trace: TraceComponent,
      id: String,
      content: Panel? = trace.findTrackContent(id),
  ): TrackInfo {
    val element = trace.state.tracks.findElement(id)
    val path = trace.state.tracks.getHierarchyPath(id)
    val data = (content as? ShowsTraceData)?.traceData ?: TrackTraceData.NONE
    return TrackInfo(
        id = id,
        name = element?.name ?: id,
        kind = element?.trackKind ?: TrackKind.UNKNOWN,
        hierarchyPath = path,
        traceProcessorTrackIds = data.traceProcessorTrackIds,
        utid = data.utid,
        upid = data.upid,
        cpus = data.cpus,
    )
  }

  /**
   * Groups are recursed into and every other element counts as one, so an empty group adds zero.
   */
  private fun countTracks(elements: List<TrackConfig.Element<*>>): Int =
      elements.sumOf { if (it is TrackConfig.Group) countTracks(it.elements) else 1 }

  private fun selectedItems(
      kind: Selection.Kind,
      selection: Selection<*>,
      state: PerfettoTraceState,
      areaSelectionTime: TimeSpan?,
  ): SelectedItems {
    val endTimeNs = state.traceTime.endNs
    // Row indices for the sample list, from 0 up to the smaller of the row count and the cap.
    val range = 0 until minOf(selection.count, MAX_LISTED_ITEMS)
    return when (selection) {
      is Slices -> {
        val timeSpan =
            when (areaSelectionTime) {
              null ->
                computeTimeRange(selection, endTimeNs, selection.startsNs::get, selection.durationsNs::get)
              else ->
                computeTimeRange(
                        selection,
                        endTimeNs,
                        startsNs = { selection.startsNs[it].coerceAtLeast(areaSelectionTime.startNs) },
                        durationsNs = { i ->
                          val dur = selection.durationsNs[i]
                          if (dur == -1L) dur
                          else selection.startsNs[i] + dur - selection.startsNs[i].coerceAtLeast(areaSelectionTime.startNs)
                        },
                    )
                    .let { one ->
                      TimeSpan(one.startNs, one.endNs.coerceAtMost(areaSelectionTime.endNs))
                    }
            }
        when (kind) {
          // Wakelock selections carry only a time range and no rows or table.
          Selection.Kind.wakelock -> nonRowItems(selection, timeSpan)
          else -> {
            // A utid is attached to the rows only when exactly one thread slice is selected and
            // its thread is not ThreadInfo.EMPTY.
            val threadOrNull =
                when (selection) {
                  is ThreadSliceDataHandler.ThreadSlices ->
                      selection.thread?.takeIf { selection.count == 1 && it != ThreadInfo.EMPTY }
                  else -> null
                }
            val items =
                range.map {
                  SelectedItem(
                      id = selection.ids[it],
                      startNs = selection.startsNs[it],
                      durationNs = selection.durationsNs[it],
                      name = selection.names[it],
                      utid = threadOrNull?.utid,
                  )
                }
            // Startup slices point at android_startups with startup_id as the id column; all other
            // slices use the slice table.
            if (kind == Selection.Kind.startup) {
              SelectedItems(
                  kind = selection.title,
                  table = "android_startups",
                  count = selection.count,
                  timeRange = timeSpan,
                  items = items,
                  idColumn = "startup_id",
              )
            } else {
              SelectedItems(
                  kind = selection.title,
                  table = "slice",
                  count = selection.count,
                  timeRange = timeSpan,
                  items = items,
              )
            }
          }
        }
      }

      is CpuSlices ->
          SelectedItems(
              kind = selection.title,
              table = "sched",
              count = selection.count,
              timeRange = computeTimeRange(selection, endTimeNs, selection.times::get, selection.durs::get),
              items =
                  range.map {
                    // Scheduling rows have no name, and each row keeps its own utid.
                    SelectedItem(
                        id = selection.ids[it],
                        startNs = selection.times[it],
                        durationNs = selection.durs[it],
                        name = null,
                        utid = selection.utids[it],
                    )
                  },
          )

      is ThreadTrack.StateSlices ->
          SelectedItems(
              kind = selection.title,
              table = "thread_state",
              count = selection.count,
              timeRange =
                  computeTimeRange(selection, endTimeNs, selection.startsNs::get, selection.originalDurNs::get),
              items =
                  range.map {
                    // Both the row durations and the overall range use originalDurNs for thread
                    // states.
                    SelectedItem(
                        id = selection.ids[it],
                        startNs = selection.startsNs[it],
                        durationNs = selection.originalDurNs[it],
                        name = null,
                        utid = selection.utids[it],
                    )
                  },
          )

      else -> nonRowItems(selection, selection.timeRange)
    }
  }

  /**
   * Used for selections without per-row data: no table and no items, only the title, count and an
   * optional range.
   */
  private fun nonRowItems(selection: Selection<*>, timeRangeNs: TimeSpan?) =
      SelectedItems(
          kind = selection.title,
          table = null,
          count = selection.count,
          timeRange =
              when (timeRangeNs) {
                // TimeSpan.ZERO, which computeTimeRange returns for an empty selection, is
                // reported as no range.
                TimeSpan.ZERO, null -> null
                else -> timeRangeNs
              },
          items = emptyList(),
      )

  /**
   * Appends matches to out in place, recursing through groups.
   */
  private fun addCoveredTracks(
      highlightHandler: HighlightHandler,
      out: MutableList<TrackInfo>,
      trace: TraceComponent,
      elements: List<TrackConfig.Element<*>>,
  ) {
    elements.forEach {
      when (it) {
        is TrackConfig.Group -> addCoveredTracks(highlightHandler, out, trace, it.elements)
        else -> if (highlightHandler.areaTrackIds.contains(it.id)) out.add(trackInfo(trace, it.id))
      }
    }
  }

  /**
   * When a duration is unknown (-1), the range extends from its start up until the end of the
   * trace.
   */
  private fun computeTimeRange(
      selection: Selection<*>,
      endTimeNs: Long,
      startsNs: (Int) -> Long,
      durationsNs: (Int) -> Long,
  ): TimeSpan {
    // An empty selection gives TimeSpan.ZERO, not the MAX/MIN sentinels.
    if (selection.count == 0) {
      return TimeSpan.ZERO
    }

    // The sentinels are always replaced, because count is at least one here.
    var earliestStart = Long.MAX_VALUE
    var latestEnd = Long.MIN_VALUE
    repeat(selection.count) { i ->
      val start = startsNs(i)
      val explicit = durationsNs(i).takeIf { it != -1L }
      // With endTimeNs 1000, a row starting at 400 with duration -1 ends at 1000, and one starting
      // at 1200 ends at 1200 because the gap is clamped to 0. A duration of 50 ends at 450.
      val end = start + (explicit ?: max(endTimeNs - startsNs(i), 0L))
      earliestStart = min(earliestStart, start)
      latestEnd = max(latestEnd, end)
    }
    return TimeSpan(earliestStart, latestEnd)
  }
}
