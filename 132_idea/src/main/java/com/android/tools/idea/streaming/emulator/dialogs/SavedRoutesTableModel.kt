/*
 * Backs the saved-routes table with four unsorted text columns that summarize each SavedRouteItem
 * by name, travel mode, point count and duration.
 */
package com.android.tools.idea.streaming.emulator.dialogs

import com.android.tools.idea.streaming.StreamingBundle
import com.intellij.util.ui.ListTableModel

class SavedRoutesTableModel : ListTableModel<SavedRouteItem>() {
  private val nameColumn = object : TextColumnInfo<SavedRouteItem>(StreamingBundle.message("location.dialog.column.name")) {
    override fun valueOf(item: SavedRouteItem): String = item.name
  }

  private val modeColumn = object : TextColumnInfo<SavedRouteItem>(StreamingBundle.message("location.dialog.column.mode")) {
    // Uses the mode's displayName rather than the enum constant name.
    override fun valueOf(item: SavedRouteItem): String = item.mode.displayName
  }

  private val pointsColumn = object : TextColumnInfo<SavedRouteItem>(StreamingBundle.message("location.dialog.column.points")) {
    // Displays only how many points the route has, so a route with no points shows "0".
    override fun valueOf(item: SavedRouteItem): String = item.points.size.toString()
  }

  private val durationColumn = object : TextColumnInfo<SavedRouteItem>(StreamingBundle.message("location.dialog.column.duration")) {
    // Converts the stored seconds into text via GeoMath.formatDuration.
    override fun valueOf(item: SavedRouteItem): String = GeoMath.formatDuration(item.durationSeconds)
  }

  init {
    // Array order fixes the column order: name, mode, points, duration.
    columnInfos = arrayOf(nameColumn, modeColumn, pointsColumn, durationColumn)

    // Disable sorting
    isSortable = false
  }
}
