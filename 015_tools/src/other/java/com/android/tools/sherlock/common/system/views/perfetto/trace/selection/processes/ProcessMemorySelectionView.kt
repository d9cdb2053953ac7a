/*
 * Turns a process memory track selection into a key-value panel for one sample and a table with
 * one row per sample, where each row names its process. Both overrides read only their arguments
 * and keep no state. Times are offsets from the trace start, and the four sizes appear as byte
 * strings in the panel and as megabytes in the table.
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

/** A [SelectionDetailsView] to view the details of a process memory track selection. */
class ProcessMemorySelectionView(
  state: PerfettoTraceState,
  values: ProcessMemoryTrack.Values
) : SelectionDetailsView<ProcessMemoryTrack.Values>(state, values) {

  /**
   * Only the first entry is shown, as its time, duration and shared, anon, file and swap sizes;
   * unlike the table, the panel has no process entry.
   */
  override fun createSingleSelectionView(state: PerfettoTraceState, selection: ProcessMemoryTrack.Values): JComponent {
    val builder = SingleSelectionViewBuilder()

    // Details Column
    val detailsColumn = SingleSelectionViewBuilder.createColumnContent()
    val valueGroup = SingleSelectionViewBuilder.createKeyValueGroup("Value")
    // An empty entry list makes first() throw, and a value that is not a ProcessMemoryDatum makes
    // the cast throw.
    val datum = selection.entries.first().value as ProcessMemoryTrack.ProcessMemoryDatum
    val time = TimeSpan.timeToString(selection.entries.first().timestampNs - state.traceTime.startNs)
    val duration = TimeSpan.timeToString(selection.entries.first().durationNs)
    val shared = Units.numBytesToString(datum.shared)
    val anon = Units.numBytesToString(datum.anon)
    val file = Units.numBytesToString(datum.file)
    val swap = Units.numBytesToString(datum.swap)
    valueGroup.addEntry("Time:", time)
    valueGroup.addEntry("Duration:", duration)
    valueGroup.addEntry("Shared:", shared)
    valueGroup.addEntry("Anon:", anon)
    valueGroup.addEntry("File:", file)
    valueGroup.addEntry("Swap:", swap)

    // Add value group to the details column.
    detailsColumn.addKeyValueGroup(valueGroup)

    // Build view
    builder.addColumn(detailsColumn)
    return builder.buildView()
  }

  override fun createMultiSelectTableModel(state: PerfettoTraceState, selection: ProcessMemoryTrack.Values): TableModel {
    // The String Process column comes first, and mapOf keeps insertion order, so addRow must pass
    // the process name before the six numbers.
    val tableModel = SelectionTable.SelectionTableModel(mapOf(
      "Process" to String::class.java,
      "Time (ms)" to Double::class.java,
      "Duration (ms)" to Double::class.java,
      "Shared (MB)" to Double::class.java,
      "Anon (MB)" to Double::class.java,
      "File (MB)" to Double::class.java,
      "Swap (MB)" to Double::class.java))

    // Iterates over the indices below selection.count in entry order and adds exactly one row for
    // each index.
    for (i in 0 until selection.count) {
      val timestampMs = (selection.entries[i].timestampNs - state.traceTime.startNs) / 1e6
      // The duration is not offset by the trace start: 250,000 ns becomes 250,000 / 1e6 = 0.25 ms.
      val durationMs = selection.entries[i].durationNs.toDouble() / 1e6
      val datum = selection.entries[i].value as ProcessMemoryTrack.ProcessMemoryDatum
      val process = datum.process.displayName
      val shared = Units.bytesToMb(datum.shared)
      val anon = Units.bytesToMb(datum.anon)
      val file = Units.bytesToMb(datum.file)
      val swap = Units.bytesToMb(datum.swap)
      tableModel.addRow(process, timestampMs, durationMs, shared, anon, file, swap)
    }
    return tableModel
  }
}
