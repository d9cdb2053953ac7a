/*
 * Counts the app startups in a trace and records the count on the model builder, so later track
 * building can tell whether any startups exist. The module include comes first because the
 * android_startups table is defined by that Perfetto module. The returned future yields the same
 * builder.
 */
package com.android.tools.sherlock.common.system.perfetto.models.tracks.startups

import com.android.tools.sherlock.common.system.models.PerfettoModel
import com.android.tools.sherlock.common.system.perfetto.query.QueryEngine
import com.android.tools.sherlock.common.system.utils.MoreFutures
import com.google.common.util.concurrent.ListenableFuture

/**
 * Class encompassing information about app startups in the [PerfettoModel]
 */
class AppStartupsInfo(val count: Int) {
  companion object {
    private const val INCLUDE_STARTUPS_MODULE = "INCLUDE PERFETTO MODULE android.startup.startups;"
    private const val COUNT_STARTUPS_QUERY = "SELECT count(*) FROM android_startups;"

    fun listAppStartupsInfo(data: PerfettoModel.Data.Builder): ListenableFuture<PerfettoModel.Data.Builder> {
      return MoreFutures.transform(data.qe.queries(INCLUDE_STARTUPS_MODULE, COUNT_STARTUPS_QUERY)) { result: QueryEngine.Result ->
        val count = if (result.numRows > 0) result.getRow(0).getLong(0).toInt() else 0
        // Zero rows or a zero count leave appStartupsInfo unset, and AppStartupsTrackBuilder reads
        // that as no startup track.
        if (count > 0) {
          data.appStartupsInfo = AppStartupsInfo(count)
        }
        data
      }
    }
  }

}
