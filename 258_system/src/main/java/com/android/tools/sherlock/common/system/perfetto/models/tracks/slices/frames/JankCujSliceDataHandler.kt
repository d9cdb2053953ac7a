/*
 * Supplies the SQL and row decoding behind the jank CUJ slice track. getSourceTableClause builds
 * an inline table of slices whose names match J<*> and whose duration is positive. It joins them
 * with the android_jank_cuj metric tables, prefers main-thread boundary ts/dur when present, and
 * puts a status mark in front of each name. The base SliceDataHandler reads the required module
 * and metric, extraDataColumns and column definitions, then hands rows to buildSlices.
 * JankCujSlices keeps six frame and layer lists in step, index by index, with the base slice
 * lists, and combine merges another instance by id.
 */
package com.android.tools.sherlock.common.system.perfetto.models.tracks.slices.frames

import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.Track
import com.android.tools.sherlock.common.system.perfetto.models.tracks.slices.ArgSet
import com.android.tools.sherlock.common.system.perfetto.models.tracks.slices.SliceColumn
import com.android.tools.sherlock.common.system.perfetto.models.tracks.slices.SliceDataHandler
import com.android.tools.sherlock.common.system.perfetto.models.tracks.slices.SliceFlows
import com.android.tools.sherlock.common.system.perfetto.models.tracks.slices.Slices
import com.android.tools.sherlock.common.system.perfetto.query.QueryEngine

/** A [SliceDataHandler] for Jank CUJ. */
class JankCujSliceDataHandler(qe: QueryEngine) :
  SliceDataHandler<JankCujSliceDataHandler.Data>(qe, "jank_cujs") {

  /**
   * For Jank CUJs the results set returns the following columns:
   * ```
   *         + total_frames
   *         | missed_app_frames
   *         | missed_sf_frames
   *         | sf_callback_missed_frames
   *         | hwui_callback_missed_frames
   *         | layer_name
   * ```
   */
  enum class JankCujColumns(override val colName: String) : SliceColumn {
    TOTAL_FRAMES("total_frames"),
    MISSED_APP_FRAMES("missed_app_frames"),
    MISSED_SF_FRAMES("missed_sf_frames"),
    SF_CALLBACK_MISSED_FRAMES("sf_callback_missed_frames"),
    HWUI_CALLBACK_MISSED_FRAMES("hwui_callback_missed_frames"),
    LAYER_NAME("layer_name");

    /**
     * Places each extra column after all standard slice columns. If StandardSliceColumns has N
     * entries, TOTAL_FRAMES (ordinal 0) reads index N and LAYER_NAME (ordinal 5) reads index N +
     * 5, so reordering the entries changes which column each value is read from.
     */
    override val columnIndex: Int
      get() = Slices.StandardSliceColumns.entries.size + ordinal
  }

  override fun getRequiredModules(): List<String> = listOf("android.critical_blocking_calls")

  /**
   * JankCujInfo runs this same metric before its own query. That query joins the same
   * android_jank_cuj and boundary tables as the source clause below.
   */
  override val requiredMetrics: List<String> = listOf("android/jank/android_jank_cuj_init.sql")

  /** A clause with the "SELECT ..." query as an inlined table. */
  override fun getSourceTableClause(): String =
      """(
  SELECT
    cuj.id AS id,
    CASE WHEN boundaries.ts IS NOT NULL THEN boundaries.ts ELSE cuj.ts END AS ts,
    CASE WHEN boundaries.dur IS NOT NULL THEN boundaries.dur ELSE cuj.dur END AS dur,
    cuj.category AS category,
    CASE
      WHEN
        EXISTS(
            SELECT 1
            FROM slice AS cuj_state_marker
                   JOIN track marker_track
                        ON marker_track.id = cuj_state_marker.track_id
            WHERE
              cuj_state_marker.ts >= cuj.ts
              AND cuj_state_marker.ts + cuj_state_marker.dur <= cuj.ts + cuj.dur
              AND
              (
                    cuj_state_marker.name GLOB(cuj.name || '#FT#cancel*')
                  OR (marker_track.name = cuj.name AND cuj_state_marker.name GLOB 'FT#cancel*')
                )
          )
        THEN '❌'
      WHEN
        EXISTS(
            SELECT 1
            FROM slice AS cuj_state_marker
                   JOIN track marker_track
                        ON marker_track.id = cuj_state_marker.track_id
            WHERE
              cuj_state_marker.ts >= cuj.ts
              AND cuj_state_marker.ts + cuj_state_marker.dur <= cuj.ts + cuj.dur
              AND
              (
                    cuj_state_marker.name GLOB(cuj.name || '#FT#end*')
                  OR (marker_track.name = cuj.name AND cuj_state_marker.name GLOB 'FT#end*')
                )
          )
        THEN '✅'
      ELSE '❓'
      END || cuj.name AS name,
    cuj.arg_set_id AS arg_set_id,
    cuj.parent_id AS parent_id,
    total_frames,
    missed_app_frames,
    missed_sf_frames,
    sf_callback_missed_frames,
    hwui_callback_missed_frames,
    cuj_layer.layer_name
  FROM slice AS cuj
  JOIN process_track AS pt ON cuj.track_id = pt.id
  LEFT JOIN android_jank_cuj jc
    ON pt.upid = jc.upid AND cuj.name = jc.cuj_slice_name AND cuj.ts = jc.ts
  LEFT JOIN android_jank_cuj_main_thread_cuj_boundary boundaries USING (cuj_id)
  LEFT JOIN android_jank_cuj_layer_name cuj_layer USING (cuj_id)
  LEFT JOIN android_jank_cuj_counter_metrics USING (cuj_id)
  WHERE cuj.name GLOB 'J<*>' AND cuj.dur > 0
) AS cuj_data"""
        .trimIndent()

  /**
   * Lists all six entries in ordinal order, which matches the indices columnIndex gives them.
   */
  override val extraDataColumns: List<SliceColumn>
    get() = JankCujColumns.entries

  override fun getColumnDefinition(column: SliceColumn): String =
    when (column) {
      // Depth comes from the same internal_layout window that JankCujInfo uses for MAX(depth). It
      // runs over the same boundary-adjusted ts and dur, so the depths here line up with the
      // track's maxDepth.
      Slices.StandardSliceColumns.DEPTH -> INTERNAL_LAYOUT_QUERY

      else -> super.getColumnDefinition(column)
    }

  override fun createData(request: Track.DataRequest, rows: Int): Data = Data(request, rows)

  /**
   * Builds slices for one selected row; the overload below builds them for a whole query result.
   */
  override fun buildSlices(row: QueryEngine.Row, args: ArgSet, flows: SliceFlows): Slices =
    JankCujSlices(row, args, flows)

  override fun buildSlices(result: QueryEngine.Result): Slices = JankCujSlices(result)

  class Data(request: Track.DataRequest, rows: Int) : SliceDataHandler.Data(request, rows)

  /**
   * Entry i of each list below belongs to the slice at index i of the base lists, so every path
   * that adds a slice must also add one value to all six lists.
   */
  inner class JankCujSlices : Slices {

    // The list type is nullable because the LEFT JOINs leave these columns NULL when no metric row
    // matches a CUJ.
    val totalFrames = mutableListOf<Long?>()
    val missedAppFrames = mutableListOf<Long?>()
    val missedSfFrames = mutableListOf<Long?>()
    val sfCallbackMissedFrames = mutableListOf<Long?>()
    val hwuiCallbackMissedFrames = mutableListOf<Long?>()
    val layerNames = mutableListOf<String?>()

    /** Constructor for single selected instance. */
    constructor(row: QueryEngine.Row, args: ArgSet, flows: SliceFlows) : super(row, args, flows, "Jank CUJ") {
        // The base constructor has already taken the standard columns, and this appends the extra
        // values from the same row.
        addCujData(row)
    }

    /** Constructor for query results (spans). */
    constructor(result: QueryEngine.Result) : super(result, "Jank CUJs") {
        // Appends one entry to each extra list per result row, in row order.
        result.forEachRow { i, row -> addCujData(row) }
    }

    // Each column is checked with isNull before it is read, so a CUJ with no counter or layer-name
    // row is stored as null rather than as a read value.
    private fun addCujData(row: QueryEngine.Row) {
        totalFrames.add(
            selectionQueryColumnIndex(JankCujColumns.TOTAL_FRAMES).let { idx ->
                if (row.isNull(idx)) null else row.getLong(idx)
            }
        )
        missedAppFrames.add(
            selectionQueryColumnIndex(JankCujColumns.MISSED_APP_FRAMES).let { idx ->
                if (row.isNull(idx)) null else row.getLong(idx)
            }
        )
        missedSfFrames.add(
            selectionQueryColumnIndex(JankCujColumns.MISSED_SF_FRAMES).let { idx ->
                if (row.isNull(idx)) null else row.getLong(idx)
            }
        )
        sfCallbackMissedFrames.add(
            selectionQueryColumnIndex(JankCujColumns.SF_CALLBACK_MISSED_FRAMES).let { idx ->
                if (row.isNull(idx)) null else row.getLong(idx)
            }
        )
        hwuiCallbackMissedFrames.add(
            selectionQueryColumnIndex(JankCujColumns.HWUI_CALLBACK_MISSED_FRAMES).let { idx ->
                if (row.isNull(idx)) null else row.getLong(idx)
            }
        )
        layerNames.add(
            selectionQueryColumnIndex(JankCujColumns.LAYER_NAME).let { idx ->
                if (row.isNull(idx)) null else row.getString(idx)
            }
        )
    }

    // Appends a complete slice: the standard fields go through the base add, then one value goes
    // to each extra list, so all lists grow by exactly one.
    private fun add(
        id: Long,
        startNs: Long,
        durationNs: Long,
        category: String,
        name: String,
        depth: Int,
        parentId: Long,
        selfDurationNs: Long,
        argset: ArgSet,
        flows: SliceFlows,
        totalFrames: Long?,
        missedAppFrames: Long?,
        missedSfFrames: Long?,
        sfCallbackMissedFrames: Long?,
        hwuiCallbackMissedFrames: Long?,
        layerName: String?
    ) {
        // This call has ten arguments, so it resolves to the base add and not to this
        // sixteen-argument overload.
        add(
            id,
            startNs,
            durationNs,
            category,
            name,
            depth,
            parentId,
            selfDurationNs,
            argset,
            flows
        )
        // The this@JankCujSlices qualifier is needed because the parameters shadow the list
        // properties; without it, totalFrames would name the Long? parameter.
        this@JankCujSlices.totalFrames.add(totalFrames)
        this@JankCujSlices.missedAppFrames.add(missedAppFrames)
        this@JankCujSlices.missedSfFrames.add(missedSfFrames)
        this@JankCujSlices.sfCallbackMissedFrames.add(sfCallbackMissedFrames)
        this@JankCujSlices.hwuiCallbackMissedFrames.add(hwuiCallbackMissedFrames)
        this@JankCujSlices.layerNames.add(layerName)
    }

    override fun combine(other: Slices): Slices {
        if (other !is JankCujSlices) {
            // Other kinds of Slices carry no frame data, so they are merged by the base logic
            // only.
            return super.combine(other)
        }
        // Ids already in sliceKeys are skipped, so merging overlapping results never stores the
        // same CUJ twice.
        for (i in 0..<other.count) {
            // Check for existing slice with the given id, adding only if new.
            if (!sliceKeys.contains(other.ids[i])) {
                add(
                    other.ids[i],
                    other.startsNs[i],
                    other.durationsNs[i],
                    other.categories[i],
                    other.names[i],
                    other.depths[i],
                    other.parentIds[i],
                    other.selfDurationsNs[i],
                    other.argsets[i],
                    other.flows[i],
                    other.totalFrames[i],
                    other.missedAppFrames[i],
                    other.missedSfFrames[i],
                    other.sfCallbackMissedFrames[i],
                    other.hwuiCallbackMissedFrames[i],
                    other.layerNames[i]
                )
            }
        }
        // Returns this same instance, now holding the added slices, rather than a new object.
        return this
    }
  }

  companion object {
    /**
     * A layout algorithm (function) that depends on [ts, dur] (timestamp, duration) columns to
     * layout the resulting slices.
     */
    const val INTERNAL_LAYOUT_QUERY: String =
      "internal_layout(ts, dur) OVER (ORDER BY ts ROWS BETWEEN UNBOUNDED PRECEDING AND CURRENT ROW)"
  }
}
