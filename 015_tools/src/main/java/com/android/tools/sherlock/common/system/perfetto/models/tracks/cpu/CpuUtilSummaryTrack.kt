/*
 * Computes the utilization of a group of CPUs in time buckets. initialize drops and recreates two
 * per-track tables: a window table and a span table that joins `sched`, partitioned by cpu, with
 * that window. computeData quantizes the request, recreates the window for the new buckets, then
 * sums each bucket's slice durations from the span table. It divides that sum by the bucket length
 * times the CPU count. initialize has to run first, since the summary query reads the span table
 * it creates.
 */
package com.android.tools.sherlock.common.system.perfetto.models.tracks.cpu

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
 * The utilization of a cluster of CPUs: per time bucket, the busy time of all its CPUs' sched
 * slices over the bucket length times the number of CPUs, with the slice ids of each bucket.
 */
class CpuUtilSummaryTrack(qe: QueryEngine, id: String, private val cpus: List<CpuInfo.Cpu>) :
  Track.WithQueryEngine<CpuActivityData>(qe, id), ShowsTraceData {

  /**
   * The divisor in summarySql: a bucket with every CPU busy for its whole length scores 1.0.
   */
  val numCpus: Int
    get() = cpus.size

  /** The cluster's type, empty when the CPUs name none. */
  val cpuClusterType: String
    get() = cpus.firstOrNull()?.clusterType ?: ""

  override val traceData: TrackTraceData
    get() = TrackTraceData(cpus = cpus.map { it.id })

  /**
   * The CPU ids as a comma separated list for the SQL IN clause.
   */
  private val cpuIds: String
    get() = cpus.joinToString(", ") { it.id.toString() }

  override fun initialize(): ListenableFuture<*> {
    val window = tableName("window")
    val span = tableName("span")
    // The span is dropped before the window it is built over, and then recreated after the window.
    return qe.queries(
      QueryEngineImpl.dropTable(span),
      QueryEngineImpl.dropTable(window),
      QueryEngineImpl.createWindow(window),
      QueryEngineImpl.createSpan(span, "sched PARTITIONED cpu, $window"),
    )
  }

  override fun computeData(request: Track.DataRequest): ListenableFuture<CpuActivityData> =
    Window.quantized(request, BUCKET_SIZE_PX).let { window ->
      MoreFutures.transformAsync(window.recreateWindow(qe, tableName("window"))) {
        // The query runs only once the window is recreated, so the span reflects the new buckets.
        MoreFutures.transform(qe.query(summarySql(window.bucketDurationNs))) { result ->
          val ids = MutableList(window.numberOfBuckets) { "" }
          val utilizations = DoubleArray(window.numberOfBuckets)
          result.forEachRow { _, row ->
            val bucket = row.getInt(0)
            ids[bucket] = row.getString(1)
            // For example, 1 000 000 ns buckets on 4 CPUs with 2 000 000 ns of summed slices give
            // 0.5.
            utilizations[bucket] = row.getDouble(2)
          }
          // The quantized window's range replaces the requested one, so the data covers whole
          // buckets.
          CpuActivityData(request.copy(range = window.range), window.bucketDurationNs, ids, utilizations)
        }
      }
    }

  /** The sched slices of the cluster's CPUs overlapping [range]. */
  fun getSlices(range: TimeSpan): ListenableFuture<CpuSlices> = CpuSlices.getSlices(qe, range, cpus.map { it.id })

  /**
   * Rows with utid 0 are left out of the busy time; the CAST to REAL keeps SQLite from using
   * integer division, which would round most results down to 0.
   */
  private fun summarySql(bucketDurationNs: Long) =
    """
        SELECT quantum_ts, group_concat(id) ids, SUM(dur) / CAST(${bucketDurationNs * numCpus} AS REAL) util
        FROM ${tableName("span")}
        WHERE utid != 0 AND cpu IN ($cpuIds)
        GROUP BY quantum_ts
    """.trimIndent()

  companion object {
    // The bucket size in pixels passed to Window.quantized.
    private const val BUCKET_SIZE_PX = 10
  }
}
