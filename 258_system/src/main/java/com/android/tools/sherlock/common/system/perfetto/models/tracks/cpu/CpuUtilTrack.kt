package com.android.tools.sherlock.common.system.perfetto.models.tracks.cpu

import androidx.compose.runtime.internal.StabilityInferred
import com.android.tools.sherlock.common.system.perfetto.TimeSpan
import com.android.tools.sherlock.common.system.perfetto.models.CpuInfo
import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.CpuActivityData
import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.ShowsTraceData
import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.Track
import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.TrackTraceData
import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.Window
import com.android.tools.sherlock.common.system.perfetto.query.QueryEngine
import com.android.tools.sherlock.common.system.perfetto.query.QueryEngineImpl
import com.android.tools.sherlock.common.system.utils.MoreFutures
import com.google.common.util.concurrent.ListenableFuture

/**
 * CPU utilization track.
 *
 * This track has two modes:
 * - If the CPU has frequency data available, it will be used to weight the utilization.
 * - If the CPU does not have frequency data available, utilization is computed based on raw runtime.
 *
 */
@StabilityInferred(parameters = 0)
class CpuUtilTrack(qe: QueryEngine, val cpu: CpuInfo.Cpu) :
  Track.WithQueryEngine<CpuActivityData>(qe, "cpu_util_${cpu.id}"), ShowsTraceData {

  override val traceData: TrackTraceData
    get() = TrackTraceData(cpus = listOf(cpu.id))

  companion object {
    private const val BUCKET_SIZE_PX = 10

    private const val QUANTUM_TIMESTAMP_INDEX = 0

    private const val CONCATENATED_IDS_INDEX = 1

    private const val UTILIZATION_INDEX = 2

    /**
     * Each frequency sample lasts until the next one starts, so samples at ts 100 and 250 give the
     * first row dur 150. The last sample has no following row, so its dur is null.
     */
    private fun frequencySql(cpu: Int, freqId: Long) = """
          SELECT $cpu cpu, ts, LEAD(ts) OVER (ORDER BY ts) - ts dur, value freq_value
          FROM counter
          WHERE track_id = $freqId
      """.trimIndent()
  }

  override fun initialize(): ListenableFuture<*> {
    val window = tableName("window")
    val span = tableName("span")
    if (!cpu.hasFrequency) {
      return qe.queries(
        QueryEngineImpl.dropTable(span),
        QueryEngineImpl.dropTable(window),
        QueryEngineImpl.createWindow(window),
        QueryEngineImpl.createSpan(span, "sched PARTITIONED cpu, $window")
      )
    }

    val freq = tableName("freq")
    val schedFreq = tableName("sched_freq")
    // Tables are dropped in the reverse order of how they depend on each other: span reads
    // sched_freq and window, and sched_freq reads the freq view. Creation then builds them in
    // dependency order.
    return qe.queries(
      QueryEngineImpl.dropTable(span),
      QueryEngineImpl.dropTable(schedFreq),
      QueryEngineImpl.dropView(freq),
      QueryEngineImpl.dropTable(window),
      QueryEngineImpl.createWindow(window),
      QueryEngineImpl.createView(freq, frequencySql(cpu.id, cpu.freqId)),
      QueryEngineImpl.createSpan(schedFreq, "sched PARTITIONED cpu, $freq PARTITIONED cpu"),
      QueryEngineImpl.createSpan(span, "${schedFreq} PARTITIONED cpu, $window")
    )
  }

  /**
   * The window table is recreated first because the span table reads its buckets.
   */
  override fun computeData(request: Track.DataRequest) =
      Window.quantized(request, BUCKET_SIZE_PX).let {window ->
        MoreFutures.transformAsync(window.recreateWindow(qe, tableName("window"))) { computeSummary(request, window) }
      }

  /** Returns a list of slices that intersect the given interval. */
  fun getSlices(range: TimeSpan) = CpuSlices.getSlices(qe, range, cpu.id)

  /** Builds a slice query based on the given id column and returns slice data. */
  fun getSlices(ids: String) = CpuSlices.getSlices(qe, ids, cpu.id)

  private fun computeSummary(request: Track.DataRequest, window: Window) =
    MoreFutures.transform(qe.query(summarySql(window.bucketDurationNs))) { result ->
      // Convert the raw query data into arrays that elements correspond to the buckets of the
      // returned window.
      val concatenatedIds = MutableList(window.numberOfBuckets) { "" }
      val utilizations = DoubleArray(window.numberOfBuckets)
      // quantum_ts is used as the bucket index, so it must fall in 0 until numberOfBuckets.
      // Buckets with no row keep "" and 0.0.
      result.forEachRow { _, row ->
        val timestamp = row.getInt(QUANTUM_TIMESTAMP_INDEX)
        concatenatedIds[timestamp] = row.getString(CONCATENATED_IDS_INDEX)
        utilizations[timestamp] = row.getDouble(UTILIZATION_INDEX)
      }

      // The summary only covers the quantized window, so the returned request range is aligned
      // to that window.
      val updatedRequest = request.copy(range = window.range)
      CpuActivityData(
        updatedRequest,
        window.bucketDurationNs,
        concatenatedIds,
        utilizations
      )
    }

  /**
   * With frequency, busy time is weighted by frequency relative to the maximum. For example, with
   * a 1000 ns bucket, max 2000 kHz, and 500 ns at 1000 kHz, util is 500*1000 / 2,000,000 = 0.25.
   * Without frequency, the same slice gives 500 / 1000 = 0.5. The REAL cast avoids integer
   * division.
   */
  private fun summarySql(bucketDurationNs: Long) = if (cpu.hasFrequency) """
        SELECT
            quantum_ts,
            group_concat(id) ids,
            SUM(dur * freq_value) / CAST(${bucketDurationNs * cpu.maxFreqKHz} AS REAL) util
        FROM ${tableName("span")}
        WHERE utid != 0 AND cpu = ${cpu.id}
        GROUP BY quantum_ts
    """.trimIndent()
  else
    """
        SELECT
            quantum_ts,
            group_concat(id) ids,
            SUM(dur) / CAST($bucketDurationNs AS REAL) util
        FROM ${tableName("span")}
        WHERE utid != 0 AND cpu = ${cpu.id}
        GROUP BY quantum_ts
    """.trimIndent()
}
