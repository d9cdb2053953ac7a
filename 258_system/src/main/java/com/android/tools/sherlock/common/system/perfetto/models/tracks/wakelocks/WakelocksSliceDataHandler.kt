/*
 * Supplies the slice data for the long wakelocks track, building each slice from battery stats
 * events with its start moved back by the 60-second reporting threshold and clamped at zero.
 * Standard slice columns are mapped to derived expressions or constants, and one extra package
 * column is appended after them. Slices objects built from a single row or from a whole result
 * also collect that package per row into a parallel list.
 */
package com.android.tools.sherlock.common.system.perfetto.models.tracks.wakelocks

import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.Track
import com.android.tools.sherlock.common.system.perfetto.models.tracks.slices.ArgSet
import com.android.tools.sherlock.common.system.perfetto.models.tracks.slices.SliceColumn
import com.android.tools.sherlock.common.system.perfetto.models.tracks.slices.SliceDataHandler
import com.android.tools.sherlock.common.system.perfetto.models.tracks.slices.SliceFlows
import com.android.tools.sherlock.common.system.perfetto.models.tracks.slices.Slices
import com.android.tools.sherlock.common.system.perfetto.query.QueryEngine

class WakelocksSliceDataHandler(qe: QueryEngine)
  : SliceDataHandler<SliceDataHandler.Data>(qe, "android_long_wakelocks") {

  override fun getRequiredModules(): List<String> = listOf("android.battery_stats")

  override val extraDataColumns: List<SliceColumn>
    get() = WakelockColumns.entries

  enum class WakelockColumns(override val colName: String): SliceColumn {
    PACKAGE("package");

    /**
     * Extra columns follow the standard ones, so PACKAGE, with ordinal 0, gets an index equal to
     * the number of standard columns.
     */
    override val columnIndex: Int
      get() = Slices.StandardSliceColumns.entries.size + ordinal
  }

  override fun getColumnDefinition(column: SliceColumn) =
    when (column) {
      Slices.StandardSliceColumns.ID -> "id"
      Slices.StandardSliceColumns.NAME -> "name"
      // These slices have no category, args, or parents, so constants are used; the depth is
      // computed by layout rather than stored.
      Slices.StandardSliceColumns.CATEGORY -> "''"
      Slices.StandardSliceColumns.DEPTH -> INTERNAL_LAYOUT_QUERY
      Slices.StandardSliceColumns.ARG_SET_ID -> "-1"
      Slices.StandardSliceColumns.PARENT_ID -> "NULL"
      else -> super.getColumnDefinition(column)
    }

  override fun getSourceTableClause(): String {
      // Ids are row numbers in ts order, so they are not the ids of the source table. When no
      // package matches, the name falls back to "uid=" plus the raw value.
      return """
      (
        SELECT
          ROW_NUMBER() OVER (ORDER BY s.ts) AS id,
          MAX(0, s.ts - $WAKELOCK_REPORTING_THRESHOLD_NS) AS ts,
          IIF(s.dur = -1, -1, (s.ts + s.safe_dur) - MAX(0, s.ts - $WAKELOCK_REPORTING_THRESHOLD_NS)) AS dur,
          s.str_value AS name,
          COALESCE(p.package_name, 'uid=' || s.int_value) AS package
        FROM android_battery_stats_event_slices s
        LEFT JOIN package_list p ON (p.uid = (s.int_value % $UID_MODULO))
        WHERE s.track_name = "battery_stats.longwake"
      ) AS wakelocks_data
      """.trimIndent()
    }

  override fun buildSlices(row: QueryEngine.Row, args: ArgSet, flows: SliceFlows): Slices {
    return WakelocksSlices(row, args, flows)
  }

  override fun buildSlices(result: QueryEngine.Result): Slices {
    return WakelocksSlices(result)
  }

  override fun createData(request: Track.DataRequest, rows: Int): SliceDataHandler.Data {
    return SliceDataHandler.Data(request, rows)
  }

  inner class WakelocksSlices : Slices {
    /**
     * One entry per row, in row order, so indexes line up with the slices in the base class.
     */
    val packages = mutableListOf<String?>()

    constructor(row: QueryEngine.Row, args: ArgSet, flows: SliceFlows): super(row, args, flows, WAKELOCK_SELECTION_TITLE) {
      addWakelockData(row)
    }

    constructor(result: QueryEngine.Result): super(result, WAKELOCKS_SELECTION_TITLE) {
      result.forEachRow { _, row -> addWakelockData(row) }
    }

    private fun addWakelockData(row: QueryEngine.Row) {
      val packageIdx = selectionQueryColumnIndex(WakelockColumns.PACKAGE)
      // Null is added rather than skipped so the list stays aligned with the rows.
      packages.add(if (row.isNull(packageIdx)) null else row.getString(packageIdx))
    }
  }

  companion object {
    const val WAKELOCK_SELECTION_TITLE = "Long wakelock"
    const val WAKELOCKS_SELECTION_TITLE = "Long wakelocks"

    private const val WAKELOCK_REPORTING_THRESHOLD_NS = 60000000000L
    private const val UID_MODULO = 100000L

    /**
     * Assigns each slice the lowest free depth among earlier slices that still overlap it, in ts
     * order.
     */
    const val INTERNAL_LAYOUT_QUERY =
      "internal_layout(ts, dur) OVER (ORDER BY ts ROWS BETWEEN UNBOUNDED PRECEDING AND CURRENT ROW)"
  }
}
