/*
 * Models one CPU's scheduling lane of a trace. initialize builds a per-track mipmap table over
 * that CPU's sched rows, leaving out idle threads. computeData then reads that table for a
 * requested range and sampling interval, snaps each row to the sampling grid, joins it back to
 * sched for the thread id and packs the result into parallel arrays. computeData queries the table
 * that initialize creates, so initialize has to finish first.
 */
package com.android.tools.sherlock.common.system.perfetto.models.tracks.cpu

import com.android.tools.sherlock.common.system.perfetto.TimeSpan
import com.android.tools.sherlock.common.system.perfetto.models.CpuInfo
import com.android.tools.sherlock.common.system.perfetto.models.selection.Selection
import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.CpuActivityData
import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.Track
import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.TrackTraceData
import com.android.tools.sherlock.common.system.perfetto.models.tracks.slices.SliceTrack
import com.android.tools.sherlock.common.system.perfetto.query.QueryEngine
import com.android.tools.sherlock.common.system.perfetto.query.QueryEngineImpl
import com.android.tools.sherlock.common.system.utils.MoreFutures
import com.google.common.util.concurrent.ListenableFuture

/**
 * Represents a single CPU's scheduling track.
 *
 * This relies on the `sched` and `thread` tables.
 */
open class CpuSchedTrack(qe: QueryEngine, internal val cpu: CpuInfo.Cpu) :
  Track.WithQueryEngine<CpuActivityData>(qe, "cpu_sched_${cpu.id}"),
  SliceTrack<CpuSlices> {

  private val sliceTable = tableName("slices")

  /**
   * A sched row with dur -1 is given a length up to the next row's ts among this CPU's non-idle
   * rows, or up to trace_end() for the last row; for example, ts 100 followed by ts 150 gives dur
   * 50.
   */
  private val cpuSliceTableSql = """
        __intrinsic_slice_mipmap((
            SELECT
                id,
                ts,
                iif(dur = -1, lead(ts, 1, trace_end()) OVER (ORDER BY ts) - ts, dur) AS dur
            FROM sched
            WHERE cpu = ${cpu.id} AND
                  utid NOT IN (SELECT utid FROM thread WHERE is_idle)
        ))
    """.trimIndent()

  override val managedTrackIds: Set<Long>
    get() = setOf(getVirtualTrackId(cpu.id))

  override val traceData: TrackTraceData get() = TrackTraceData(cpus = listOf(cpu.id))

  override val selectionType: Selection.Kind
    get() = Selection.Kind.cpu

  /**
   * The depth bounds are not used; the call goes to the range-only overload.
   */
  override fun getSlices(range: TimeSpan, minDepth: Int, maxDepth: Int) = getSlices(range)

  override fun initialize(): ListenableFuture<QueryEngine.Result> {
    // Dropping before creating lets initialize run again and rebuild the table instead of meeting
    // an existing one.
    return qe.queries(
      QueryEngineImpl.dropTable(sliceTable),
      QueryEngineImpl.createTable(sliceTable, cpuSliceTableSql),
    )
  }

  override fun computeData(request: Track.DataRequest):
    ListenableFuture<CpuActivityData> {
    val queryResult = qe.query(slicesSql(request))
    return MoreFutures.transform(queryResult) { slices: QueryEngine.Result ->
      val rowCount = slices.numRows

      val tsArray = LongArray(rowCount)
      val endTsArray = LongArray(rowCount)
      val utidArray = LongArray(rowCount)
      val sliceId = LongArray(rowCount)

      // idx runs from 0 to numRows - 1, so it stays inside the four arrays sized to rowCount; the
      // SLICE_*_IDX constants must match the column order of slicesSql.
      slices.forEachRow { idx, row ->
        tsArray[idx] = row.getLong(SLICE_TS_IDX)
        endTsArray[idx] = row.getLong(SLICE_END_TS_IDX)
        utidArray[idx] = row.getLong(SLICE_UTID_IDX)
        sliceId[idx] = row.getLong(SLICE_ID_IDX)
      }

      CpuActivityData(request, sliceId, tsArray, endTsArray, utidArray)
    }
  }

  override fun getSlice(id: Long): ListenableFuture<CpuSlices> =
    CpuSlices.getSlice(qe, id)

  fun getSlices(range: TimeSpan): ListenableFuture<CpuSlices> =
    CpuSlices.getSlices(qe, range, cpu.id)

  private fun slicesSql(request: Track.DataRequest): String {
    val samplingIntervalNs = request.samplingIntervalNs
    val range = request.range

    // Integer division floors the start and ceils the end to multiples of samplingIntervalNs: with
    // interval 10, ts 23 and dur 5 give ts 20 and end_ts (23+5+9)/10*10 = 30.
    return """
      SELECT
          (sampled_slice.ts / $samplingIntervalNs) * $samplingIntervalNs AS ts,
          (((sampled_slice.ts + sampled_slice.dur + $samplingIntervalNs - 1) / $samplingIntervalNs)) * $samplingIntervalNs AS end_ts,
          s.utid,
          s.id
      FROM $sliceTable(${range.startNs}, ${range.endNs}, $samplingIntervalNs) sampled_slice
      CROSS JOIN sched s USING (id)
  """.trimIndent()
  }

  companion object {
    const val VIRTUAL_TRACK_ID_BASE: Long = -100

    /**
     * Counts down from the base, so CPU 0 maps to -100 and CPU 2 maps to -102.
     */
    fun getVirtualTrackId(cpuId: Int): Long {
      return VIRTUAL_TRACK_ID_BASE - cpuId
    }

    // Column indices of the rows returned by slicesSql.
    private const val SLICE_ID_IDX = 3
    private const val SLICE_TS_IDX = 0
    private const val SLICE_END_TS_IDX = 1
    private const val SLICE_UTID_IDX = 2
  }
}
