/*
 * Builds a per-process CPU summary track from the trace's scheduling data, with each CPU as a
 * lane. On initialize it copies the sched rows of the process's non-idle threads into a temporary
 * table. It then builds a mipmapped slice table from that copy, using the CPU as depth, and drops
 * the copy. computeData queries the mipmap for a range and resolution, joins back to sched for
 * thread and slice ids, and fills parallel arrays in a CpuActivityData. initialize must complete
 * first, since slicesSql reads sliceTable.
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
import com.android.tools.sherlock.common.system.perfetto.models.tracks.cpu.CpuSlices.Companion.thenSelectThreads
import com.android.tools.sherlock.common.system.perfetto.query.QueryEngine
import com.android.tools.sherlock.common.system.perfetto.query.QueryEngineImpl
import com.android.tools.sherlock.common.system.utils.MoreFutures
import com.google.common.util.concurrent.ListenableFuture

/** Summarizes the scheduling slices of a process's threads, with one lane per CPU. */
class ProcessSliceTrack(qe: QueryEngine, override val process: ProcessInfo) :
  Track.WithQueryEngine<CpuActivityData>(qe, "proc_" + process.upid), ProcessSummaryTrack {
  override val selectionType = Selection.Kind.cpu

  override val updatesSelectedThreads: Boolean
    get() = true

  private val sliceTable = tableName("slices")
  private val tempProcessSchedTable = tableName("temp_sched")

  /**
   * Keeps only sched rows of this process's threads whose is_idle flag is false, ordered by start
   * time.
   */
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
   * A dur of -1 marks a slice still open at trace end. Its length becomes the gap to the next
   * slice of this process on the same CPU, or to trace_end() if none follows. For example, ts 100
   * on CPU 2, with the next CPU 2 slice at 250, gives dur 150. The CPU becomes the depth, which
   * comes back as the lane id.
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
   * The mipmap reads the temporary table, so that table must be created before the mipmap and
   * dropped after it. A second call recreates and drops the temporary table but leaves an existing
   * slice table unchanged.
   */
  override fun initialize(): ListenableFuture<QueryEngine.Result> {
    return qe.queries(
      QueryEngineImpl.createTableAsSelectIfNotExists(tempProcessSchedTable, tempProcessSchedSelectSql),
      QueryEngineImpl.createTableIfNotExists(sliceTable, sliceTableUsingSql),
      QueryEngineImpl.dropTable(tempProcessSchedTable),
    )
  }

  override fun computeData(request: Track.DataRequest): ListenableFuture<CpuActivityData> {
    return MoreFutures.transform(qe.query(slicesSql(request))) { result ->
      val rows = result.numRows
      val data =
        CpuActivityData(
          request,
          LongArray(rows),
          LongArray(rows),
          LongArray(rows),
          IntArray(rows),
          LongArray(rows),
        )
      // The column positions follow the SELECT order in slicesSql and the index constants in the
      // companion.
      result.forEachRow { i, r ->
        val start = r.getLong(SLICE_TS_IDX)
        val duration = r.getLong(SLICE_DUR_IDX)
        data.starts!![i] = start
        // slicesSql keeps dur -1 for incomplete slices, and this maps it to an end of -1.
        // Otherwise start 1000 and dur 500 give an end of 1500.
        data.ends!![i] = if (duration == -1L) -1 else start + duration
        data.laneIds!![i] = r.getInt(SLICE_CPU_IDX)
        data.utids!![i] = r.getLong(SLICE_UTID_IDX)
        data.sliceIds!![i] = r.getLong(SLICE_ID_IDX)
      }
      data
    }
  }

  override fun getSlice(id: Long): ListenableFuture<CpuSlices> = CpuSlices.getSlice(qe, id)

  fun getSlices(range: TimeSpan): ListenableFuture<CpuSlices> =
    CpuSlices.getSlices(qe, range, upid = process.upid)

  /**
   * There is one lane for every CPU in the trace state, including CPUs this process never ran on.
   */
  override fun laneCount(state: PerfettoTraceState) = state.cpuInfo.count

  /**
   * Maps a CPU id, which is the slice depth, to its lane position, and returns -1 for an unknown
   * CPU.
   */
  override fun laneIndex(state: PerfettoTraceState, laneId: Int): Int =
    state.cpuInfo.getById(laneId)?.index ?: -1

  /**
   * Returns null when no display info exists for the utid. The subtitle, when non-empty, goes on a
   * second line.
   */
  override fun tooltipText(state: PerfettoTraceState, data: CpuActivityData, index: Int): String? =
    ThreadInfo.getDisplay(state, data.utids!![index], true)?.let { info ->
      if (info.subTitle.isNotEmpty()) "\\b${info.title}\n${info.subTitle}" else "\\b${info.title}"
    }

  override fun addSelection(
    builder: Selection.CombiningBuilder,
    state: PerfettoTraceState,
    range: TimeSpan,
  ) {
    // Selects every slice of this process within range and also selects their threads, matching
    // updatesSelectedThreads.
    builder.add(Selection.Kind.cpu, getSlices(range).thenSelectThreads(state))
  }

  private fun slicesSql(request: Track.DataRequest): String {
    // The mipmap table is called as a table function with start, end and resolution. Starts are
    // floored to the interval: with resolution 1000, ts 12345 becomes 12000.
    val resolution = request.samplingIntervalNs
    val range = request.range
    return """
        SELECT
            (sampled_slice.ts / $resolution) * $resolution AS ts,
            -- If the original duration is -1, it indicates an incomplete slice, so we preserve -1.
            -- Otherwise, we take the maximum of the sampled duration and the resolution to ensure
            -- the slice is visible even if it's shorter than a single pixel.
            iif(s.dur = -1, -1, max(sampled_slice.dur, ${resolution})) AS dur,
            sampled_slice.depth AS cpu,
            s.utid,
            s.id
        FROM $sliceTable(${range.startNs}, ${range.endNs}, $resolution) sampled_slice
        CROSS JOIN sched s USING (id)
    """
      .trimIndent()
  }

  /**
   * These indexes must stay in step with the column order of the slicesSql SELECT.
   */
  companion object {
    private const val SLICE_TS_IDX = 0
    private const val SLICE_DUR_IDX = 1
    private const val SLICE_CPU_IDX = 2
    private const val SLICE_UTID_IDX = 3
    private const val SLICE_ID_IDX = 4
  }
}
