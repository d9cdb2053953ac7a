/*
 * Shows MemoryRegionModel as a sortable table whose empty-state message depends on root access and
 * the process selection, with tooltips listing each region's symbol file paths. Changes to either
 * property rerun setInitDefault, and the row sorter never re-sorts when the model updates.
 */
package com.android.tools.altlang.attach

import com.android.tools.altlang.attach.process.ProcessInfo
import com.intellij.openapi.observable.properties.GraphProperty
import com.intellij.ui.table.JBTable
import java.awt.event.MouseEvent
import javax.swing.table.TableModel
import javax.swing.table.TableRowSorter

class MemoryRegionView(
    private val selectedProcess: GraphProperty<ProcessInfo?>,
    private val isDeviceRooted: GraphProperty<Boolean>,
    model: MemoryRegionModel
) : JBTable(model) {

    private val regionModel = model

    init {
        // Both listeners recompute the message when root status or selection changes, and the
        // direct call below sets it for the current values.
        isDeviceRooted.afterChange { setInitDefault() }
        selectedProcess.afterChange { setInitDefault() }
        setInitDefault()

        val sorter = TableRowSorter<TableModel>(regionModel)
        // Disable sorting when the model is updated.
        sorter.sortsOnUpdates = false
        rowSorter = sorter

        columnModel.getColumn(0).maxWidth = 10
        columnModel.getColumn(2).maxWidth = 80
    }

    override fun getToolTipText(event: MouseEvent): String {
        val row = rowAtPoint(event.point)
        if (row < 0) {
            return ""
        }

        // Rows can be reordered by the sorter, so the view index is mapped to the model before
        // indexing regions, and out-of-range rows get no tooltip.
        val rowIndex = convertRowIndexToModel(row)
        val rows = regionModel.regions.get()
        if (rowIndex >= rows.size) {
            return ""
        }

        val region = rows[rowIndex]
        return if (region.symbolPaths.isEmpty()) "" else
            region.symbolPaths.joinToString(separator = "\n") { it.absolutePath }
    }

    private fun setInitDefault() {
        // Root status is checked first, so without root the selection is never consulted.
        if (isDeviceRooted.get()) {
            if (selectedProcess.get() == null) {
                initDefault("Select a process to see libraries")
            } else {
                initDefault("No libraries found")
            }
        } else {
            initDefault("Root required to see libraries")
        }
    }
}
