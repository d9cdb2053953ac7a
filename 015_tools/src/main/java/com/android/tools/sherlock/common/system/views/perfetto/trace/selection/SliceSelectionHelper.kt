package com.android.tools.sherlock.common.system.views.perfetto.trace.selection

import com.android.tools.sherlock.common.system.perfetto.models.selection.Selection
import com.android.tools.sherlock.common.system.perfetto.models.state.PerfettoTraceState
import com.android.tools.sherlock.common.system.perfetto.models.tracks.slices.FlowEndpoint
import com.android.tools.sherlock.common.system.perfetto.query.QueryEngine
import com.android.tools.sherlock.common.system.utils.MoreFutures
import com.android.tools.sherlock.common.system.utils.Scheduler
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.PanelGroup
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.PanelSearchUtils
import com.android.tools.sherlock.common.system.views.perfetto.trace.tracks.slices.SlicePanel
import com.google.common.util.concurrent.FutureCallback
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.MoreExecutors
import com.google.common.util.concurrent.SettableFuture
import com.intellij.openapi.diagnostic.Logger
import com.intellij.util.application
import org.jetbrains.annotations.VisibleForTesting

/**
 * A helper class to handle the programmatic selection of one or more slices in the Perfetto
 * trace.
 */
object SliceSelectionHelper {

  private val LOG = Logger.getInstance(SliceSelectionHelper::class.java)

  // Column indices in the query result from getSliceMetadataQuery
  private const val SLICE_ID_COL_IDX = 0
  private const val TRACK_ID_COL_IDX = 1
  private const val SLICE_NAME_COL_IDX = 2
  private const val SLICE_TS_COL_IDX = 3
  private const val SLICE_END_TS_COL_IDX = 4
  private const val SLICE_DEPTH_COL_IDX = 5
  private const val THREAD_NAME_COL_IDX = 6
  private const val PROCESS_NAME_COL_IDX = 7

  /**
   * Selects the slices corresponding to the provided [targets] in the trace view that is open  as
   * the given [state]. The [searchablePanel] is a panel in the hierarchy under which the slice
   * panels will be searched and for which they will be expanded.
   *
   * Returns a [ListenableFuture] that holds a list of the [FlowEndpoint]s for the provided
   * [targets] that were successfully selected -- targets whose underlying track could not be
   * found in the trace view are left out of the list.
   */
  fun selectSlices(
    state: PerfettoTraceState,
    searchablePanel: PanelGroup,
    targets: List<SliceTarget>
  ): ListenableFuture<List<FlowEndpoint>> {
    // An empty target list completes at once, without querying or switching threads.
    if (targets.isEmpty()) {
      return Futures.immediateFuture(emptyList<FlowEndpoint>())
    }

    val selected = SettableFuture.create<List<FlowEndpoint>>()
    Scheduler.EXECUTOR.execute {
      try {
        Futures.addCallback(
          state.qe.query(getSliceMetadataQuery(targets)),
          object : FutureCallback<QueryEngine.Result> {
            override fun onSuccess(result: QueryEngine.Result) {
              // Switch back to the application thread to finish the selection of the
              // corresponding slice(s) in the trace
              application.invokeLater {
                try {
                  selected.setFuture(
                    selectSlicesOnUi(
                      state = state,
                      searchablePanel = searchablePanel,
                      endpoints = parseEndpoints(result)
                    )
                  )
                } catch (t: Throwable) {
                  // If parsing or UI selection throws, the returned future fails instead of never
                  // completing.
                  selected.setException(t)
                }
              }
            }

            override fun onFailure(t: Throwable) {
              selected.setException(t)
            }
          },
          MoreExecutors.directExecutor()
        )
      } catch (t: Throwable) {
        // This catches a synchronous throw from building or issuing the query, which the callback
        // would never see.
        LOG.error("Failed to select slices programmatically: targets = $targets", t)
        selected.setException(t)
      }
    }

    return selected
  }

  /**
   * Selects slice(s) corresponding to the given [endpoints] in the trace view that is open as the
   * given [state] on the UI thread.
   *
   * The [searchablePanel] is a panel in the hierarchy under which the slice panels will be searched
   * and for which they will be expanded.
   *
   * Returns a [ListenableFuture] that holds a list of the endpoints that *were* successfully
   * selected (that is, for which a track panel could be found and expanded in the UI).
   */
  internal fun selectSlicesOnUi(
    state: PerfettoTraceState,
    searchablePanel: PanelGroup,
    endpoints: List<FlowEndpoint>
  ): ListenableFuture<List<FlowEndpoint>> {
    val panels = mutableMapOf<Long, SlicePanel<*>>()
    // distinct() means a track shared by several endpoints is searched and expanded only once.
    for (trackId in endpoints.map { it.trackId }.distinct()) {
      PanelSearchUtils.findAndExpandTrack(searchablePanel, trackId, /* autoScroll= */ true)?.let {
        panels[trackId] = it
      }
    }

    // This keeps the input order and drops endpoints whose track panel was not found.
    val found = endpoints.filter { panels.containsKey(it.trackId) }
    if (found.isEmpty()) {
      return Futures.immediateFuture(emptyList<FlowEndpoint>())
    }

    // If we got here, at least one track is expanded, so we should coalesce the selections across
    // all slice tracks in the view (idempotent in terms of the overall selection if all target
    // slices are for the same track)...
    val builder = Selection.CombiningBuilder()
    // getValue cannot throw here, since found only keeps endpoints whose track is in panels.
    // Panels sharing a sliceTrack are merged into one group.
    for ((track, trackEndpoints) in found.groupBy { panels.getValue(it.trackId).sliceTrack }) {
      // initialize() runs once per track, and every getSlice on that track waits for it.
      val initFuture = track.initialize()
      for (endpoint in trackEndpoints) {
        val sliceFuture = MoreFutures.transformAsync(initFuture) { track.getSlice(endpoint.sliceId) }
        builder.add(track.selectionType, sliceFuture)
      }
    }

    // Set the overall selection in the trace...
    val combinedFuture = builder.build()
    // The selection is handed over as a future and is applied once all slices resolve.
    state.setSelections(combinedFuture)

    // Return the resolved future, that is, the set of endpoints that correspond to the successfully
    // selected slices.
    return MoreFutures.transform(combinedFuture) { found }
  }

  private fun parseEndpoints(result: QueryEngine.Result): List<FlowEndpoint> {
    val endpoints = mutableListOf<FlowEndpoint>()
    result.forEachRow { _, row ->
      endpoints.add(
        FlowEndpoint(
          sliceId = row.getLong(SLICE_ID_COL_IDX),
          trackId = row.getLong(TRACK_ID_COL_IDX),
          sliceName = row.getString(SLICE_NAME_COL_IDX),
          sliceStartTs = row.getLong(SLICE_TS_COL_IDX),
          sliceEndTs = row.getLong(SLICE_END_TS_COL_IDX),
          depth = row.getInt(SLICE_DEPTH_COL_IDX),
          threadName = if (row.isNull(THREAD_NAME_COL_IDX)) null else row.getString(THREAD_NAME_COL_IDX),
          processName = if (row.isNull(PROCESS_NAME_COL_IDX)) null else row.getString(PROCESS_NAME_COL_IDX),
        )
      )
    }
    return endpoints
  }

  @VisibleForTesting
  internal fun getSliceMetadataQuery(targets: List<SliceTarget>): String {
    // Targets of any other SliceTarget kind are not queried and so are never selected.
    val sliceIds = targets.filterIsInstance<SliceTarget.TrackSlice>().map { it.id }
    val schedSliceIds = targets.filterIsInstance<SliceTarget.CpuSchedSlice>().map { it.id }
    val sliceIdsInClause = if (sliceIds.isNotEmpty()) sliceIds.joinToString(", ") else "-1"
    val schedIdsInClause = if (schedSliceIds.isNotEmpty()) schedSliceIds.joinToString(", ") else "-1"

    // Both UNION ALL branches must yield columns in the order of the *_COL_IDX constants. An empty
    // IN () is not valid SQL, so -1 stands in for an empty list. Sched rows get a negative track
    // id from their CPU: cpu 0 gives -100 and cpu 3 gives -103. Repeated ids in a target list
    // still return one row each, because IN matches each row once.
    return """
      SELECT
        s.id,
        s.track_id,
        s.name,
        s.ts,
        (s.ts + s.dur) AS end_ts,
        s.depth,
        (t.name || ' (' || t.tid || ')') AS threadName,
        COALESCE(p.name || ' (' || p.pid || ')', p2.name || ' (' || p2.pid || ')') AS processName
      FROM slice s
      LEFT JOIN thread_track tt ON tt.id = s.track_id
      LEFT JOIN thread t ON t.utid = tt.utid
      LEFT JOIN process p ON p.upid = t.upid
      LEFT JOIN process_track pt ON pt.id = s.track_id
      LEFT JOIN process p2 ON p2.upid = pt.upid
      WHERE s.id IN ($sliceIdsInClause)

      UNION ALL

      SELECT
        sch.id AS id,
        (-100 - sch.cpu) AS track_id,
        (t.name || ' (' || t.tid || ')') AS name,
        sch.ts,
        (sch.ts + sch.dur) AS end_ts,
        0 AS depth,
        (t.name || ' (' || t.tid || ')') AS threadName,
        (p.name || ' (' || p.pid || ')') AS processName
      FROM sched sch
      LEFT JOIN thread t ON t.utid = sch.utid
      LEFT JOIN process p ON p.upid = t.upid
      WHERE sch.id IN ($schedIdsInClause)
    """.trimIndent()
  }
}
