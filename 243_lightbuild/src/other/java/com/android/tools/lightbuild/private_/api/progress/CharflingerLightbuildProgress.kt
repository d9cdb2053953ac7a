package com.android.tools.lightbuild.private_.api.progress

import com.android.cli.charflinger.MutableState
import com.android.cli.charflinger.StyledString
import com.android.cli.charflinger.ch
import com.android.tools.lightbuild.internal.api.LumeText
import com.android.tools.lightbuild.internal.api.toLumeText

/**
 * A [LumeProgress] backed by a [ProgressSession]. Each sub task draws with the shared rendering
 * code in [ProgressRow]; each is added as its own row, with a hide state to end a line explicitly.
 * [stop] closes the session.
 */
internal class CharflingerLightbuildProgress(private val session: ProgressSession) : LumeProgress {
  // rows added before the live region is open, drawn in call order once it opens
  private val waiting = mutableListOf<ProgressRow>()
  /**
   * Only rows already drawn in the session have entries here; waiting rows have none.
   */
  private val drawn = mutableMapOf<ProgressRow, MutableState<StyledString>>()
  private val visible = mutableMapOf<ProgressRow, MutableState<Boolean>>()
  // the live-region flag; null until open, so the session opens on first use
  private var shown: MutableState<Boolean>? = null
  private var stopped = false

  override fun addBar(label: String, total: Long?) = addRow(label.toLumeText(), total, ProgressRow.Kind.BAR)

  override fun addText(text: LumeText) = addRow(text, null, ProgressRow.Kind.TEXT)

  override fun addDownload(fileName: String, totalBytes: Long?) =
    addRow(fileName.toLumeText(), totalBytes, ProgressRow.Kind.DOWNLOAD)

  @Synchronized
  override fun refresh() {
    if (stopped) return
    // The first refresh opens the session and draws every row added so far.
    val show = shown ?: open()
    show.value = true
    session.draw()
  }

  @Synchronized
  override fun clear() {
    // Hides the live region without closing it; a later refresh shows it again.
    if (!stopped) shown?.value = false
  }

  @Synchronized
  override fun stop() {
    if (stopped) return
    stopped = true
    // closing before anything showed keeps the live region closed
    val show = shown ?: return
    show.value = false
    session.close()
  }

  /** Open [session] and draw every row added so far, in call order. */
  private fun open(): MutableState<Boolean> {
    session.open()
    val show = session.mutableStateOf(false)
    shown = show
    waiting.forEach { draw(it, show) }
    waiting.clear()
    return show
  }

  @Synchronized
  private fun addRow(text: LumeText, total: Long?, kind: ProgressRow.Kind): ProgressSubTask {
    val row: ProgressRow =
      ProgressRow(text, total, kind, this::changed).apply { onRemove = { removed(this) } }
    // Rows added after stop are returned but never drawn, and their changes are dropped because
    // they aren't in drawn.
    if (!stopped) {
      val show = shown
      if (show == null) waiting.add(row) else draw(row, show)
    }
    return row
  }

  private fun draw(row: ProgressRow, show: MutableState<Boolean>) {
    val line = session.mutableStateOf(row.draw())
    drawn[row] = line
    // Rows keep their place once added, so one in the middle of the live region can be ended on
    // its own: a hidden row draws nothing, which is the same as drawing no line.
    val rowVisible = session.mutableStateOf(true)
    visible[row] = rowVisible
    // Each row is a single 79-column line; the outer box hides every row at once when the region
    // is hidden.
    session.addRow { Box(show) { Box(rowVisible) { Table(listOf(79.ch)) { Row { Text(line) } } } } }
  }

  @Synchronized
  internal fun changed(row: ProgressRow) {
    // A waiting row needs no update here, since its current text is read when it is first drawn.
    drawn[row]?.let { it.value = row.draw() }
  }

  @Synchronized
  private fun removed(row: ProgressRow) {
    waiting.remove(row)
    // A drawn row is hidden, not taken out, so the rows below it keep their positions.
    visible[row]?.value = false
  }
}
