/*
 * Renders a LumeTable as a Charflinger bordered table, headers first, with every column sized by
 * Width.Fit.
 */
@file:JvmName("CharflingerLumeTerminalKt")

package com.android.tools.lightbuild.private_.api

import com.android.cli.charflinger.BorderedTable
import com.android.cli.charflinger.Terminable
import com.android.cli.charflinger.Width

internal fun Terminable.draw(table: LumeTable) {
    val allLines = listOf(table.headers) + table.rows
    // The longest line sets the column count, e.g. 2 headers and a 3-cell row give 3.
    val columnCount = allLines.maxOf { it.size }
    val widths = List(columnCount) { Width.Fit }
    BorderedTable(widths, 1) {
        for (line in allLines) {
            // Pad short rows with empty cells so every row has columnCount cells.
            Row { repeat(columnCount) { Text(line.getOrElse(it) { "" }) } }
        }
    }
}
