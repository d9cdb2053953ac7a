/*
 * Builds the details for a selection on a process memory track: a key-value panel for a single
 * sample, or a table with one row per selected sample. Each entry's value is cast to a process
 * memory datum, and its shared, anon, file and swap sizes are read from it. Times are measured
 * from the trace start. The single view formats times and sizes as strings, while the table stores
 * milliseconds and megabytes as doubles, with the process name added as a leading string column.
 */
package com.android.tools.sherlock.common.system.views.perfetto.trace.selection.processes

import com.android.tools.sherlock.common.system.perfetto.TimeSpan
import com.android.tools.sherlock.common.system.perfetto.models.state.PerfettoTraceState
import com.android.tools.sherlock.common.system.perfetto.models.tracks.processes.ProcessMemoryTrack
import com.android.tools.sherlock.common.system.views.perfetto.trace.selection.common.SelectionDetailsView
import com.android.tools.sherlock.common.system.views.perfetto.trace.selection.common.SelectionTable
import com.android.tools.sherlock.common.system.views.perfetto.trace.selection.common.SingleSelectionViewBuilder
import com.android.tools.sherlock.common.system.views.utils.Units
import javax.swing.JComponent
import javax.swing.table.TableModel

internal class ProcessMemorySelectionView(
  state: PerfettoTraceState,
  values: ProcessMemoryTrack.Values
) : SelectionDetailsView<ProcessMemoryTrack.Values>(state, values) {
  override fun createSingleSelectionView(
    state: PerfettoTraceState,
    selection: ProcessMemoryTrack.Values
  ): JComponent {
    val builder = SingleSelectionViewBuilder()
    val detailsColumn = SingleSelectionViewBuilder.createColumnContent()
    val valueGroup = SingleSelectionViewBuilder.createKeyValueGroup("Value")
    // Only the first entry feeds this view; an empty selection makes first() throw, and a value
    // that is not a ProcessMemoryDatum makes the cast throw.
    val value = selection.entries.first().value as ProcessMemoryTrack.ProcessMemoryDatum
    val time = TimeSpan.timeToString(selection.entries.first().timestampNs - state.traceTime.startNs)
    val duration = TimeSpan.timeToString(selection.entries.first().durationNs)
    val shared = Units.numBytesToString(value.shared)
    val anon = Units.numBytesToString(value.anon)
    val file = Units.numBytesToString(value.file)
    val swap = Units.numBytesToString(value.swap)
    valueGroup.addEntry("Time:", time)
    valueGroup.addEntry("Duration:", duration)
    valueGroup.addEntry("Shared:", shared)
    valueGroup.addEntry("Anon:", anon)
    valueGroup.addEntry("File:", file)
    valueGroup.addEntry("Swap:", swap)
    detailsColumn.addKeyValueGroup(valueGroup)
    builder.addColumn(detailsColumn)
    return builder.buildView()
  }

  override fun createMultiSelectTableModel(
    state: PerfettoTraceState,
    selection: ProcessMemoryTrack.Values
  ): TableModel {
    // The map keeps insertion order, so "Process" is the first column and each row array below
    // must list the values in this same order.
    val colTypeByName = mapOf(
      Pair("Process", String::class.java),
      Pair("Time (ms)", Double::class.java),
      Pair("Duration (ms)", Double::class.java),
      Pair("Shared (MB)", Double::class.java),
      Pair("Anon (MB)", Double::class.java),
      Pair("File (MB)", Double::class.java),
      Pair("Swap (MB)", Double::class.java),
    )
    val tableModel = SelectionTable.SelectionTableModel(colTypeByName)
    for (i in 0 until selection.count) {
      // Subtracting the trace start and dividing by 1_000_000.0 gives fractional milliseconds; for
      // example, 2_250_000 ns after the start becomes 2.25.
      val timeMs = (selection.entries[i].timestampNs - state.traceTime.startNs) / 1_000_000.0
      val durationMs = selection.entries[i].durationNs / 1_000_000.0
      val counterValue = selection.entries[i].value as ProcessMemoryTrack.ProcessMemoryDatum
      // The process name is read from each datum, so every row carries the process of its own
      // sample.
      val process = counterValue.process.displayName
      val shared = Units.bytesToMb(counterValue.shared)
      val anon = Units.bytesToMb(counterValue.anon)
      val file = Units.bytesToMb(counterValue.file)
      val swap = Units.bytesToMb(counterValue.swap)
      // The row order (process, time, duration, shared, anon, file, swap) matches the column map
      // above.
      tableModel.addRow(arrayOf(process, timeMs, durationMs, shared, anon, file, swap))
    }
    return tableModel
  }
}
