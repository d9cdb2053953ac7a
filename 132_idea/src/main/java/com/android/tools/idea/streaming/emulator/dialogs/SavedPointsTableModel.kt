/*
 * Backs the saved-points table with three unsorted text columns (name, coordinates, description),
 * each reading one property of a SavedPointItem row.
 */
package com.android.tools.idea.streaming.emulator.dialogs

import com.android.tools.idea.streaming.StreamingBundle
import com.intellij.util.ui.ListTableModel

class SavedPointsTableModel : ListTableModel<SavedPointItem>() {
  /**
   * Column headers are resolved from StreamingBundle message keys when the model is built.
   */
  private val nameColumn = object : TextColumnInfo<SavedPointItem>(StreamingBundle.message("location.dialog.column.name")) {
    override fun valueOf(item: SavedPointItem): String = item.name
  }

  private val coordinatesColumn = object : TextColumnInfo<SavedPointItem>(StreamingBundle.message("location.dialog.column.coordinates")) {
    // Shows coordinates rounded to four decimals, so nearby points may display identically.
    override fun valueOf(item: SavedPointItem): String = item.coordinatesText
  }

  private val descriptionColumn = object : TextColumnInfo<SavedPointItem>(
    StreamingBundle.message("location.dialog.column.description")
  ) {
    override fun valueOf(item: SavedPointItem): String = item.description
  }

  init {
    // The array order sets the left-to-right column order in the table.
    columnInfos = arrayOf(nameColumn, coordinatesColumn, descriptionColumn)

    // Disable sorting
    isSortable = false
  }
}
