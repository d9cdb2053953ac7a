/*
 * Translates lightbuild text, colors and tables into charflinger output. toStyledString joins text
 * spans into one StyledString and colors those that have a color. draw renders the headers as the
 * first row of a bordered table, followed by the data rows.
 */
@file:JvmName("CharflingerLumeTerminalKt")

package com.android.tools.lightbuild.private_.api

import com.android.cli.charflinger.BorderedTable
import com.android.cli.charflinger.Color
import com.android.cli.charflinger.FixedColor
import com.android.cli.charflinger.IndexedColor
import com.android.cli.charflinger.StyledString
import com.android.cli.charflinger.Terminable
import com.android.cli.charflinger.Width
import com.android.tools.lightbuild.internal.api.LumeColor
import com.android.tools.lightbuild.internal.api.LumeText

/**
 * Folds from an empty StyledString. Each span's color is invoked on its text; spans without a
 * color are appended unstyled.
 */
fun LumeText.toStyledString(): StyledString =
    spans.fold(StyledString("")) { string, span ->
        val style = span.color?.toCharflinger()
        string + (style?.invoke(span.text) ?: StyledString(span.text))
    }

private fun LumeColor.toCharflinger(): Color =
    when (this) {
        LumeColor.RED -> FixedColor.red
        LumeColor.GREEN -> FixedColor.green
        LumeColor.YELLOW -> FixedColor.yellow
        LumeColor.BLUE -> FixedColor.blue
        LumeColor.MAGENTA -> FixedColor.magenta
        LumeColor.CYAN -> FixedColor.cyan
        // GRAY is the one case mapped to an IndexedColor rather than a FixedColor.
        LumeColor.GRAY -> IndexedColor(8)
    }

internal fun Terminable.draw(table: LumeTable) {
    val lines = listOf(table.headers) + table.rows
    // The headers are always in the list, so maxOf has at least one line. For example, two headers
    // and a three-cell row give three columns.
    val columns = lines.maxOf { it.size }

    // Every column is sized to fit its widest cell.
    val columnWidths = List(columns) { Width.Fit }

    BorderedTable(columnWidths, 1) {
        for (line in lines) {
            Row {
                (0 until columns).forEach {
                    // Rows shorter than the widest line are padded with empty cells
                    val text = if (it in line.indices) line[it] else ""
                    Text(text)
                }
            }
        }
    }
}
