/*
 * Plots one process's CPU scheduling activity as slices, with one lane per CPU. initialize builds
 * a per-track mipmap table from the process's non-idle sched rows. computeData then samples that
 * table at the requested resolution and joins back to sched to fill CpuActivityData arrays.
 * initialize has to finish before computeData, since slicesSql reads the table it creates.
 * Tooltips, lane mapping and range selection resolve CPU ids and thread ids against
 * PerfettoTraceState.
 */
package com.android.tools.sherlock.common.system.perfetto.models.tracks.processes

import com.android.tools.sherlock.common.system.perfetto.TimeSpan
import com.android.tools.sherlock.common.system.perfetto.models.ProcessInfo
import com.android.tools.sherlock.common.system.perfetto.models.ThreadInfo
import com.android.tools.sherlock.common.system.perfetto.models.selection.Selection
import com.android.tools.sherlock.common.system.perfetto.models.state.PerfettoTraceState
import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.CpuActivityData
import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.Track
import com.android.tools.sherlock.common.system.perfetto.models.tracks.cpu.CpuSlices
import com.android.tools.sherlock.common.system.perfetto.query.QueryEngine
import com.android.tools.sherlock.common.system.perfetto.query.QueryEngineImpl
import com.android.tools.sherlock.common.system.utils.MoreFutures
import com.google.common.util.concurrent.ListenableFuture

/** A track to plot slices for every CPU. Shows the activity occurring for a particular process. */
class ProcessSliceTrack(qe: QueryEngine, override val process: ProcessInfo) :
  ProcessSummaryTrack, Track.WithQueryEngine<CpuActivityData>(qe, "proc_${process.upid}") {

  override val selectionType: Selection.Kind = Selection.Kind.cpu
  override val updatesSelectedThreads: Boolean = true

  private val sliceTable = tableName("slices")
  private val tempProcessSchedTable = tableName("temp_sched")

  // This query will create a specialized scheduler table for each process that will contain only
  // the slices for a thread in this process.
  private val tempProcessSchedSelectSql =
    """
        SELECT
            s.id,
            s.ts,
            s.dur,
            s.cpu
        FROM thread t
        CROSS JOIN sched s USING (utid)
        WHERE
            NOT t.is_idle AND
            t.upid = ${process.upid}
        ORDER BY s.ts
    """
      .trimIndent()

  /**
   * Open-ended sched rows (dur -1) get a length that runs to the next row on the same CPU, or to
   * trace_end() if there is none. For example, a row at ts 500 whose next row on that CPU is at
   * 800 gets dur 300. The CPU becomes the depth, which slicesSql reads back as the lane id.
   */
  private val sliceTableUsingSql =
    """
        __intrinsic_slice_mipmap((
            SELECT
                s.id,
                s.ts,
                iif(
                    s.dur = -1,
                    ifnull(
                        (
                            SELECT n.ts
                            FROM $tempProcessSchedTable n
                            WHERE n.ts > s.ts AND n.cpu = s.cpu
                            ORDER BY ts
                            LIMIT 1
                        ),
                        trace_end()
                    ) - s.ts,
                    s.dur
                ) AS dur,
                s.cpu AS depth
            FROM $tempProcessSchedTable s
        ))
    """
      .trimIndent()

  /**
   * The order matters: the temp table must exist while the slice table is created from it, and it
   * is dropped only after that step. The IF NOT EXISTS forms make a repeated call skip tables that
   * are already there.
   */
  override fun initialize(): ListenableFuture<QueryEngine.Result> {
    return qe.queries(
      QueryEngineImpl.createTableAsSelectIfNotExists(
        tempProcessSchedTable,
        tempProcessSchedSelectSql,
      ),
      QueryEngineImpl.createTableIfNotExists(sliceTable, sliceTableUsingSql),
      QueryEngineImpl.dropTable(tempProcessSchedTable),
    )
  }

  override fun computeData(
    request: Track.DataRequest
  ): ListenableFuture<CpuActivityData> {
    return MoreFutures.transform(qe.query(slicesSql(request))) { result ->
      val size = result.numRows
      val data =
        CpuActivityData(
          request,
          LongArray(size),
          LongArray(size),
          LongArray(size),
          IntArray(size),
          LongArray(size),
        )
      // Each row maps to array index i. Column positions come from the companion constants, which
      // must match the SELECT order in slicesSql.
      result.forEachRow { i, r ->
        val ts = r.getLong(SLICE_TS_IDX)
        val dur = r.getLong(SLICE_DUR_IDX)
        data.starts!![i] = ts
        data.ends!![i] = if (dur == -1L) -1 else ts + dur // incomplete slices keep -1
        data.laneIds!![i] = r.getInt(SLICE_CPU_IDX)
        data.utids!![i] = r.getLong(SLICE_UTID_IDX)
        data.sliceIds!![i] = r.getLong(SLICE_ID_IDX)
      }
      data
    }
  }

  override fun getSlice(id: Long): ListenableFuture<CpuSlices> = CpuSlices.getSlice(qe, id)

  fun getSlices(range: TimeSpan): ListenableFuture<CpuSlices> =
    CpuSlices.getSlices(qe, range, process = process.upid)

  override fun laneCount(state: PerfettoTraceState) = state.cpuInfo.count

  /**
   * Returns -1 when the CPU id is unknown to state.cpuInfo.
   */
  override fun laneIndex(state: PerfettoTraceState, laneId: Int) =
    state.cpuInfo.getById(laneId)?.index ?: -1

  /**
   * Returns null when the thread has no display info. The subtitle line is appended only if it is
   * non-empty.
   */
  override fun tooltipText(state: PerfettoTraceState, data: CpuActivityData, index: Int): String? =
    ThreadInfo.getDisplay(state, data.utids!![index], hideProcess = true)?.let {
      if (!it.subTitle.isEmpty()) "\\b${it.title}\n${it.subTitle}" else "\\b${it.title}"
    }

  /**
   * Adds a cpu-kind selection built from this process's slices within range, passed through
   * CpuSlices.thenSelectThreads.
   */
  override fun addSelection(builder: Selection.CombiningBuilder, state: PerfettoTraceState, range: TimeSpan) {
    builder.add(
      Selection.Kind.cpu,
      CpuSlices.thenSelectThreads(getSlices(range), state),
    )
  }

  /**
   * Timestamps snap down to the sampling interval, and durations widen to at least one interval.
   * For example, at 1000 ns a slice at 12345 lasting 300 becomes ts 12000 with dur 1000. Joining
   * sched by id recovers utid and the original dur, so incomplete slices stay -1.
   */
  private fun slicesSql(request: Track.DataRequest): String {
    val resolution = request.samplingIntervalNs
    val range = request.range
    // language=sql
    return """
        SELECT
            (sampled_slice.ts / $resolution) * $resolution AS ts,
            -- If the original duration is -1, it indicates an incomplete slice, so we preserve -1.
            -- Otherwise, we take the maximum of the sampled duration and the resolution to ensure
            -- the slice is visible even if it's shorter than a single pixel.
            iif(s.dur = -1, -1, max(sampled_slice.dur, $resolution)) AS dur,
            sampled_slice.depth AS cpu,
            s.utid,
            s.id
        FROM $sliceTable(${range.startNs}, ${range.endNs}, $resolution) sampled_slice
        CROSS JOIN sched s USING (id)
    """
      .trimIndent()
  }

  /**
   * Column positions in the slicesSql result, in order: ts, dur, cpu, utid, id.
   */
  companion object {
    private const val SLICE_TS_IDX = 0
    private const val SLICE_DUR_IDX = 1
    private const val SLICE_CPU_IDX = 2
    private const val SLICE_UTID_IDX = 3
    private const val SLICE_ID_IDX = 4
  }
}
