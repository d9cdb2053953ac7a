package com.android.tools.sherlock.common.system.perfetto.models.tracks.slices.frames

import com.android.tools.sherlock.common.system.models.PerfettoModel
import com.android.tools.sherlock.common.system.utils.MoreFutures
import com.google.common.util.concurrent.ListenableFuture

/** Information about the Jank CUJ tracks. */
class JankCujInfo(
  // The maximum depth of the JankCUJ tracks.
  val maxDepth: Int
) {

  /**
   * JANK_CUJ_INFO_QUERY repeats the slice filter and the ts/dur choice of
   * JankCujSliceDataHandler.sourceTableClause, and its depth expression matches
   * INTERNAL_LAYOUT_QUERY. The three must change together, or maxDepth will not match the depths
   * the track draws.
   */
  companion object {

    /** The glob used to match names of slices to select. */
    private const val JANK_CUJ_GLOB = "J<*>"

    /** The perfetto metric that initializes CUJ information. */
    private const val RUN_JANK_CUJ_INIT_METRIC =
      "SELECT RUN_METRIC('android/jank/android_jank_cuj_init.sql');"

    /** The perfetto query that lists information about currently loaded CUJ tracks. */
    private const val JANK_CUJ_INFO_QUERY =
      """
      SELECT MAX(depth), COUNT(*)
      FROM (
        SELECT internal_layout(
          CASE WHEN boundaries.ts IS NOT NULL THEN boundaries.ts ELSE cuj.ts END,
          CASE WHEN boundaries.dur IS NOT NULL THEN boundaries.dur ELSE cuj.dur END
        ) OVER (
          ORDER BY CASE WHEN boundaries.ts IS NOT NULL THEN boundaries.ts ELSE cuj.ts END
          ROWS BETWEEN UNBOUNDED PRECEDING AND CURRENT ROW
        ) AS depth
        FROM slice AS cuj
        JOIN process_track AS pt ON cuj.track_id = pt.id
        LEFT JOIN android_jank_cuj jc
          ON pt.upid = jc.upid AND cuj.name = jc.cuj_slice_name AND cuj.ts = jc.ts
        LEFT JOIN android_jank_cuj_main_thread_cuj_boundary boundaries USING (cuj_id)
        WHERE cuj.name GLOB '$JANK_CUJ_GLOB' AND cuj.dur > 0
      )
      """

    /**
     * List the [JankCujInfo] for this trace.
     *
     * @return a [ListenableFuture] with the updated data builder.
     */
    fun listJankCujInfo(
      data: PerfettoModel.Data.Builder
    ): ListenableFuture<PerfettoModel.Data.Builder> =
      MoreFutures.transform(
        data.qe.queries(RUN_JANK_CUJ_INIT_METRIC, JANK_CUJ_INFO_QUERY),
      ) {
        // An aggregate with no GROUP BY returns exactly one row, so the loop below runs once.
        var maxDepth = 0
        var count = 0
        it.forEachRow { _, r ->
          maxDepth = r.getInt(0)
          count = r.getInt(1)
        }
        // With no matching slices, COUNT(*) is 0 and MAX(depth) is NULL. jankCujInfo then stays
        // unset and JankCujTrackBuilder adds no track.
        if (count > 0) {
          data.jankCujInfo = JankCujInfo(maxDepth)
        }
        data
      }
  }
}
