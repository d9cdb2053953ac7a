/*
 * Counts long wakelock slices and finds their deepest layout level, using the same shifted start
 * and duration as the wakelock slice table so the depths match the drawn slices. The result is
 * stored on the model builder only when at least one slice exists, which is what lets
 * WakelocksTrackBuilder decide whether to add the track.
 */
package com.android.tools.sherlock.common.system.perfetto.models.tracks.wakelocks

import com.android.tools.sherlock.common.system.models.PerfettoModel
import com.android.tools.sherlock.common.system.utils.MoreFutures
import com.google.common.util.concurrent.ListenableFuture

/**
 * Information about the long wakelocks track.
 */
class WakelocksInfo(val maxDepth: Int, val count: Int) {
  companion object {
    /**
     * 60 seconds in nanoseconds; each slice start is moved back by this amount and clamped at
     * zero.
     */
    private const val WAKELOCK_REPORTING_THRESHOLD_NS = 60000000000L
    private const val INCLUDE_BATTERY_STATS_MODULE = "INCLUDE PERFETTO MODULE android.battery_stats;"
    private const val MAX_DEPTH_COL_IDX = 0
    private const val COUNT_COL_IDX = 1

    private val WAKELOCKS_INFO_QUERY =
      """
      SELECT MAX(depth), COUNT(*)
      FROM (
        SELECT internal_layout(
          MAX(0, ts - $WAKELOCK_REPORTING_THRESHOLD_NS),
          IIF(dur = -1, -1, (ts + safe_dur) - MAX(0, ts - $WAKELOCK_REPORTING_THRESHOLD_NS))
        ) OVER (
          ORDER BY MAX(0, ts - $WAKELOCK_REPORTING_THRESHOLD_NS)
          ROWS BETWEEN UNBOUNDED PRECEDING AND CURRENT ROW
        ) AS depth
        FROM android_battery_stats_event_slices
        WHERE track_name = "battery_stats.longwake"
      )
      """.trimIndent()

    fun listWakelocksInfo(data: PerfettoModel.Data.Builder): ListenableFuture<PerfettoModel.Data.Builder> {
      // The module include runs first so the battery stats table exists for the second query.
      return MoreFutures.transform(data.qe.queries(INCLUDE_BATTERY_STATS_MODULE, WAKELOCKS_INFO_QUERY)) { result ->
        var maxDepth = 0
        var count = 0
        if (result.numRows > 0) {
          val row = result.getRow(0)
          maxDepth = row.getLong(MAX_DEPTH_COL_IDX).toInt()
          count = row.getLong(COUNT_COL_IDX).toInt()
        }

        // With no slices, wakelocksInfo stays unset and no track is built.
        if (count > 0) {
          data.wakelocksInfo = WakelocksInfo(maxDepth, count)
        }
        data
      }
    }
  }
}
