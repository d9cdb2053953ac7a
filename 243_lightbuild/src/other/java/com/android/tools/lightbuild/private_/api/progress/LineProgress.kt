package com.android.tools.lightbuild.private_.api.progress

import com.android.cli.charflinger.StyledString
import com.android.tools.lightbuild.internal.api.LumeText
import com.android.tools.lightbuild.internal.api.toLumeText

/**
 * A [LumeProgress] that prints rows as plain lines instead of drawing a live in-place display.
 * Nothing prints until the first [refresh]; [stop] stops further lines.
 */
internal class LineProgress(private val printLine: (StyledString) -> Unit) : LumeProgress {
  private val rows = mutableListOf<ProgressRow>()
  private val printed = mutableMapOf<ProgressRow, String>()
  private var shown = false
  private var stopped = false

  override fun addBar(label: String, total: Long?) = addRow(label.toLumeText(), total, ProgressRow.Kind.BAR)

  override fun addText(text: LumeText) = addRow(text, null, ProgressRow.Kind.TEXT)

  override fun addDownload(fileName: String, totalBytes: Long?) =
    addRow(fileName.toLumeText(), totalBytes, ProgressRow.Kind.DOWNLOAD)

  /**
   * Only the first refresh prints; later ones do nothing.
   */
  @Synchronized override fun refresh() {
    if (!shown && !stopped) {
      shown = true
      rows.forEach(this::print)
    }
  }

  /**
   * Printed lines can't be taken back, so there is nothing to clear.
   */
  override fun clear() {}

  @Synchronized override fun stop() {
    stopped = true
  }

  @Synchronized
  private fun addRow(text: LumeText, total: Long?, kind: ProgressRow.Kind): ProgressSubTask =
    ProgressRow(text, total, kind, this::changed).apply {
      onRemove = {
        synchronized(this@LineProgress) {
          rows.remove(this)
          printed.remove(this)
        }
      }
    }.also {
      rows.add(it)
      // Once shown, a new row prints as soon as it is added.
      if (shown && !stopped) print(it)
    }

  @Synchronized
  internal fun changed(row: ProgressRow) {
    // Download rows print only when added or at the first refresh; their progress changes never
    // print another line.
    if (shown && !stopped && row.kind != ProgressRow.Kind.DOWNLOAD && row in rows) print(row)
  }

  /**
   * Prints one row, unless it would repeat what was last printed for it. Bars are compared by their
   * text and percentage, other rows by their drawn line.
   */
  private fun print(row: ProgressRow) {
    val line = row.draw()
    // A bar labelled "Compiling" at 40 has the key "Compiling40", so a redraw that keeps the same
    // text and percentage prints nothing.
    val key = if (row.kind == ProgressRow.Kind.BAR) "" + row.text + row.percent else line.string
    // put returns the previous key, which is null for a row's first print, so that always prints.
    if (printed.put(row, key) != key) printLine(line)
  }
}
