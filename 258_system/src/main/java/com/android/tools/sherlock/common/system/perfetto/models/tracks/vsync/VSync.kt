/*
 * Provides the VSync track for one counter, returning the sample timestamps for a requested time
 * range plus a flag saying whether the gap before the first sample should be shaded. initialize()
 * reads the first counter value in the whole trace into traceStartsWithOne, and computeData()
 * combines it with the first value in the view, so initialize() must finish before data is
 * computed.
 */
package com.android.tools.sherlock.common.system.perfetto.models.tracks.vsync

import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.Track
import com.android.tools.sherlock.common.system.perfetto.models.tracks.counters.CounterInfo
import com.android.tools.sherlock.common.system.perfetto.query.QueryEngine
import com.android.tools.sherlock.common.system.perfetto.query.QueryEngineImpl
import com.android.tools.sherlock.common.system.utils.MoreFutures
import com.google.common.util.concurrent.ListenableFuture

class VSync(qe: QueryEngine, private val counter: CounterInfo) :
  Track.WithQueryEngine<VSync.Data>(qe, "vsync") {

  class Data(
    request: Track.DataRequest,
    val ts: LongArray,
    val shadeInitialGap: Boolean,
  ) : Track.Data(request)

  /**
   * Stays false until initialize() completes, so earlier computeData() calls treat the trace as
   * starting at zero.
   */
  private var traceStartsWithOne = false

  override fun initialize(): ListenableFuture<*> =
    MoreFutures.transform(QueryEngineImpl.expectOneRow(qe.query(firstValueSql))) { r ->
      traceStartsWithOne = r.getInt(0) != 0
      null
    }

  override fun computeData(request: Track.DataRequest): ListenableFuture<Data> =
    MoreFutures.transform(qe.query(counterSql(request))) { res ->
      if (res.numRows == 0) {
        // No samples after the range start gives empty timestamps and no shading.
        Data(request, longArrayOf(), false)
      } else {
        // If the value of the initial sample is zero, the logic of depiction is inverted and the
        // initial gap (with the counter value zero) should not be shaded.
        val firstValueInViewIsZero = res.getLong(0, 1, 0) == 0L
        // Example: if the trace starts at 1 and the first in-view value is 0, the gap is shaded;
        // if the trace starts at 0 and the first in-view value is 0, it is not.
        val shouldShadeInitialGap =
          if (traceStartsWithOne) firstValueInViewIsZero else !firstValueInViewIsZero

        val data = Data(
          request,
          LongArray(res.numRows),
          shouldShadeInitialGap,
        )
        // Only timestamps are kept, because the values alternate and the shading flag fixes the
        // phase.
        res.forEachRow { i, r -> data.ts[i] = r.getLong(0) }
        data
      }
    }

  private val firstValueSql
    get() =
      """
        SELECT CAST(value AS INT)
        FROM counter
        WHERE track_id = ${counter.id}
        ORDER BY ts
        LIMIT 1
      """.trimIndent()

  /**
   * The rn <= 2 condition keeps the first two samples after startNs even when they lie past endNs,
   * so a zoomed-in view with no sample inside still has edges to draw; samples at exactly startNs
   * are excluded.
   */
  private fun counterSql(request: Track.DataRequest) =
    """
      SELECT ts, v
      FROM (
        SELECT
          row_number() OVER (ORDER BY ts) AS rn,
          ts,
          CAST(value AS INT) AS v
        FROM counter
        WHERE track_id = ${counter.id} AND ts > ${request.range.startNs}
        ORDER BY ts
      )
      WHERE rn <= 2 OR ts < ${request.range.endNs}
    """.trimIndent()
}
