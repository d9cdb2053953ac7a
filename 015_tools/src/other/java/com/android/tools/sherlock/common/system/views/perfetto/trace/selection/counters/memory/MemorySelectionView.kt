/*
 * Turns a memory summary track selection into two Swing views: a key-value panel for one sample
 * and a numeric table with one row per sample. Both overrides read only their arguments and keep
 * no state. Times are shown as offsets from the trace start, and sizes appear as byte strings in
 * the panel and as megabytes in the table.
 */
package com.android.tools.sherlock.common.system.views.perfetto.trace.selection.counters.memory

import com.android.tools.sherlock.common.system.perfetto.TimeSpan
import com.android.tools.sherlock.common.system.perfetto.models.state.PerfettoTraceState
import com.android.tools.sherlock.common.system.perfetto.models.tracks.counters.memory.MemorySummaryTrack
import com.android.tools.sherlock.common.system.views.perfetto.trace.selection.common.SelectionDetailsView
import com.android.tools.sherlock.common.system.views.perfetto.trace.selection.common.SelectionTable
import com.android.tools.sherlock.common.system.views.perfetto.trace.selection.common.SingleSelectionViewBuilder
import com.android.tools.sherlock.common.system.views.utils.Units
import javax.swing.JComponent
import javax.swing.table.TableModel

/** A [SelectionDetailsView] to view the details of a memory summary track selection. */
class MemorySelectionView(
  state: PerfettoTraceState,
  values: MemorySummaryTrack.Values
) : SelectionDetailsView<MemorySummaryTrack.Values>(state, values) {

  /**
   * Only the first entry of the selection is shown, and any later entries are ignored, so the
   * panel describes a single sample with its time, duration and three memory sizes.
   */
  override fun createSingleSelectionView(state: PerfettoTraceState, selection: MemorySummaryTrack.Values): JComponent {
    val builder = SingleSelectionViewBuilder()

    // Details Column
    val detailsColumn = SingleSelectionViewBuilder.createColumnContent()
    val valueGroup = SingleSelectionViewBuilder.createKeyValueGroup("Value")
    // first() throws NoSuchElementException on an empty entry list, and the cast throws
    // ClassCastException if the value is not a MemorySummaryDatum.
    val datum = selection.entries.first().value as MemorySummaryTrack.MemorySummaryDatum
    // Subtracting the trace start turns an absolute timestamp into an offset into the trace, the
    // same base the table uses.
    val time = TimeSpan.timeToString(selection.entries.first().timestampNs - state.traceTime.startNs)
    val duration = TimeSpan.timeToString(selection.entries.first().durationNs)
    val total = Units.numBytesToString(datum.total)
    val unused = Units.numBytesToString(datum.unused)
    val buffCache = Units.numBytesToString(datum.buffCache)
    valueGroup.addEntry("Time:", time)
    valueGroup.addEntry("Duration:", duration)
    valueGroup.addEntry("Total:", total)
    valueGroup.addEntry("Unused:", unused)
    valueGroup.addEntry("Buffers/Cache:", buffCache)

    // Add value group to the details column.
    detailsColumn.addKeyValueGroup(valueGroup)

    // Build view
    builder.addColumn(detailsColumn)
    return builder.buildView()
  }

  override fun createMultiSelectTableModel(state: PerfettoTraceState, selection: MemorySummaryTrack.Values): TableModel {
    // mapOf keeps insertion order, so the columns appear in this order and each addRow below must
    // pass its five values in the same order.
    val tableModel = SelectionTable.SelectionTableModel(mapOf(
      "Time (ms)" to Double::class.java,
      "Duration (ms)" to Double::class.java,
      "Total (MB)" to Double::class.java,
      "Unused (MB)" to Double::class.java,
      "Buffers/Cache (MB)" to Double::class.java))

    for (i in 0 until selection.count) {
      // For example, a timestamp of 2,500,000,000 ns in a trace that starts at 1,000,000,000 ns
      // gives 1,500,000,000 / 1e6 = 1500.0 ms.
      val timestampMs = (selection.entries[i].timestampNs - state.traceTime.startNs) / 1e6
      val durationMs = selection.entries[i].durationNs.toDouble() / 1e6
      val datum = selection.entries[i].value as MemorySummaryTrack.MemorySummaryDatum
      val total = Units.bytesToMb(datum.total)
      val unused = Units.bytesToMb(datum.unused)
      val buffCache = Units.bytesToMb(datum.buffCache)
      tableModel.addRow(timestampMs, durationMs, total, unused, buffCache)
    }
    return tableModel
  }
}
