/*
 * Builds the details for a selection on a memory summary counter track: a key-value panel for a
 * single sample, or a table with one row per selected sample. Both paths measure each entry's
 * timestamp from the trace start. Both also cast the entry's value to a memory summary datum, so a
 * value of any other type fails with a cast error. The single view formats times and sizes as
 * readable strings, while the table keeps them as doubles in milliseconds and megabytes so its
 * columns hold numbers.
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

internal class MemorySelectionView(
  state: PerfettoTraceState,
  values: MemorySummaryTrack.Values
) : SelectionDetailsView<MemorySummaryTrack.Values>(state, values) {
  override fun createSingleSelectionView(
    state: PerfettoTraceState,
    selection: MemorySummaryTrack.Values
  ): JComponent {
    val builder = SingleSelectionViewBuilder()
    val detailsColumn = SingleSelectionViewBuilder.createColumnContent()
    val valueGroup = SingleSelectionViewBuilder.createKeyValueGroup("Value")

    // Only the first entry is shown: first() throws on an empty selection, and the cast throws if
    // the value is not a MemorySummaryDatum.
    val value = selection.entries.first().value as MemorySummaryTrack.MemorySummaryDatum
    // The timestamp is taken relative to the trace start, so a sample at 3_000_000 ns in a trace
    // starting at 1_000_000 ns is formatted from 2_000_000 ns.
    val time = TimeSpan.timeToString(
      selection.entries.first().timestampNs - state.traceTime.startNs)
    val duration = TimeSpan.timeToString(
      selection.entries.first().durationNs)
    val total = Units.numBytesToString(value.total)
    val unused = Units.numBytesToString(value.unused)
    val buffCache = Units.numBytesToString(value.buffCache)

    valueGroup.addEntry("Time:", time)
    valueGroup.addEntry("Duration:", duration)
    valueGroup.addEntry("Total:", total)
    valueGroup.addEntry("Unused:", unused)
    valueGroup.addEntry("Buffers/Cache:", buffCache)

    detailsColumn.addKeyValueGroup(valueGroup)

    builder.addColumn(detailsColumn)

    return builder.buildView()
  }

  override fun createMultiSelectTableModel(
    state: PerfettoTraceState,
    selection: MemorySummaryTrack.Values
  ): TableModel {
    // mapOf keeps insertion order, so the column order here must match the order of the values in
    // each row added below.
    val colTypeByName = mapOf(
      Pair("Time (ms)", Double::class.java),
      Pair("Duration (ms)", Double::class.java),
      Pair("Total (MB)", Double::class.java),
      Pair("Unused (MB)", Double::class.java),
      Pair("Buffers/Cache (MB)", Double::class.java),
    )
    val tableModel = SelectionTable.SelectionTableModel(colTypeByName)

    for (i in 0 until selection.count) {
      // Dividing by the double 1_000_000.0 keeps fractions of a millisecond: a sample 5_500_000 ns
      // after the trace start becomes 5.5.
      val timeMs = (selection.entries[i].timestampNs - state.traceTime.startNs) / 1_000_000.0
      val durationMs = selection.entries[i].durationNs / 1_000_000.0
      val counterValue = selection.entries[i].value as MemorySummaryTrack.MemorySummaryDatum
      val total = Units.bytesToMb(counterValue.total)
      val unused = Units.bytesToMb(counterValue.unused)
      val buffCache = Units.bytesToMb(counterValue.buffCache)
      // The five values are added in the same order as the column map above.
      tableModel.addRow(arrayOf(timeMs, durationMs, total, unused, buffCache))
    }


    return tableModel
  }
}
