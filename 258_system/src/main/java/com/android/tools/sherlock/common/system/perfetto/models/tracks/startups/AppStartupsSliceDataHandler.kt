/*
 * Maps Perfetto's android_startups table onto the standard slice columns, so the generic slice
 * handler can query and build startup slices. getRequiredModules names the module that defines the
 * table, and getSourceTableClause names the table itself. getColumnDefinition supplies an SQL
 * expression for each column. The buildSlices overrides and createData produce the shared Slices
 * and Data types under one fixed title.
 */
package com.android.tools.sherlock.common.system.perfetto.models.tracks.startups

import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.Track
import com.android.tools.sherlock.common.system.perfetto.models.tracks.slices.ArgSet
import com.android.tools.sherlock.common.system.perfetto.models.tracks.slices.SliceColumn
import com.android.tools.sherlock.common.system.perfetto.models.tracks.slices.SliceDataHandler
import com.android.tools.sherlock.common.system.perfetto.models.tracks.slices.SliceFlows
import com.android.tools.sherlock.common.system.perfetto.models.tracks.slices.Slices
import com.android.tools.sherlock.common.system.perfetto.query.QueryEngine

/**
 * Custom [SliceDataHandler] for [AppStartupsTrack]
 */
class AppStartupsSliceDataHandler(qe: QueryEngine) : SliceDataHandler<SliceDataHandler.Data>(qe, "android_app_startups") {

  override fun getSourceTableClause(): String = "android_startups"

  private val requiredModules: List<String> = listOf("android.startup.startups")

  override fun getRequiredModules(): List<String> {
    return requiredModules
  }

  /**
   * Startups are flat, so every row gets depth 0, no parent and an empty category, and none of
   * them nests. Each startup_id becomes the slice ID and its package becomes the name. All other
   * columns fall through to the base definition.
   */
  override fun getColumnDefinition(column: SliceColumn): String {
    return when (column) {
      Slices.StandardSliceColumns.ID -> "startup_id"
      Slices.StandardSliceColumns.NAME -> "package"
      Slices.StandardSliceColumns.CATEGORY -> "''"
      Slices.StandardSliceColumns.DEPTH -> "0"
      Slices.StandardSliceColumns.ARG_SET_ID -> "-1" // No args for app startups
      Slices.StandardSliceColumns.PARENT_ID -> "NULL"
      else -> super.getColumnDefinition(column)
    }
  }

  override fun buildSlices(row: QueryEngine.Row, args: ArgSet, flows: SliceFlows): Slices {
    return Slices(row, args, flows, "Android App Startups")
  }

  override fun buildSlices(result: QueryEngine.Result): Slices {
    return Slices(result, "Android App Startups")
  }

  override fun createData(request: Track.DataRequest, rows: Int): SliceDataHandler.Data = SliceDataHandler.Data(request, rows)
}
