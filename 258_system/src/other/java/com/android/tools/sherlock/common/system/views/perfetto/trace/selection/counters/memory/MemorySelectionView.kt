/*
 * Shows memory counter samples: a key-value panel with time, duration and byte counts when one
 * sample is selected, otherwise a table with one row per sample. Each entry is cast to a
 * CounterTrack.Values.Value that holds a MemorySummaryDatum, and times are measured from the trace
 * start in the shared state. The single view formats its values as text through TimeSpan and
 * Units. The table stores plain millisecond and megabyte doubles, so its columns hold numbers.
 */
package com.android.tools.sherlock.common.system.views.perfetto.trace.selection.counters.memory

import com.android.tools.sherlock.common.system.perfetto.TimeSpan
import com.android.tools.sherlock.common.system.perfetto.models.state.PerfettoTraceState
import com.android.tools.sherlock.common.system.perfetto.models.tracks.counters.CounterTrack
import com.android.tools.sherlock.common.system.perfetto.models.tracks.counters.memory.MemorySummaryTrack
import com.android.tools.sherlock.common.system.views.perfetto.trace.selection.common.SelectionDetailsView
import com.android.tools.sherlock.common.system.views.perfetto.trace.selection.common.SelectionTable
import com.android.tools.sherlock.common.system.views.perfetto.trace.selection.common.SingleSelectionViewBuilder
import com.android.tools.sherlock.common.system.views.utils.Units
import javax.swing.JComponent
import javax.swing.table.TableModel

/**
 * View that renders a detailed overview of the [MemorySummaryTrack.MemorySummaryDatum] if a single
 * [CounterTrack.Values.Value] is selected. Else, it displays a table view of all the values in the
 * selection.
 *
 * @param state The state of the currently loaded trace.
 */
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

    // Add memory data
    val valueGroup = SingleSelectionViewBuilder.createKeyValueGroup("Value")
    // Only the first entry of the selection is shown. A non-Value entry or a different datum type
    // makes the cast throw.
    val firstValue =
      (selection.entries.first() as CounterTrack.Values.Value).value as MemorySummaryTrack.MemorySummaryDatum

    // Subtracting traceTime.startNs makes the displayed time relative to the start of the trace
    // rather than an absolute timestamp.
    val time =
      TimeSpan.timeToString(
        (selection.entries.first() as CounterTrack.Values.Value).timestampNs - state.traceTime.startNs
      )
    val duration =
      TimeSpan.timeToString((selection.entries.first() as CounterTrack.Values.Value).durationNs)

    valueGroup.addEntry("Time:", time)
    valueGroup.addEntry("Duration:", duration)
    valueGroup.addEntry("Total:", Units.numBytesToString(firstValue.total))
    valueGroup.addEntry("Unused:", Units.numBytesToString(firstValue.unused))
    valueGroup.addEntry("Buffers/Cache:", Units.numBytesToString(firstValue.buffCache))
    detailsColumn.addKeyValueGroup(valueGroup)

    builder.addColumn(detailsColumn)

    return builder.buildView()
  }

  override fun createMultiSelectTableModel(
    state: PerfettoTraceState,
    selection: MemorySummaryTrack.Values
  ): TableModel {
    // Map order sets the column order, and each row array below follows it entry for entry.
    val columnNames =
      mapOf(
        "Time (ms)" to Double::class.java,
        "Duration (ms)" to Double::class.java,
        "Total (mb)" to Double::class.java,
        "Unused (mb)" to Double::class.java,
        "Buffers/Cache (mb)" to Double::class.java
      )

    val tableModel = SelectionTable.SelectionTableModel(columnNames)

    (0 until selection.count).forEach { i ->
      val time =
        ((selection.entries[i] as CounterTrack.Values.Value).timestampNs - state.traceTime.startNs) /
          1_000_000.0
      // Nanoseconds become milliseconds: a duration of 3,000,000 ns is 3.0 ms, and the time above
      // is first offset by the trace start.
      val duration = (selection.entries[i] as CounterTrack.Values.Value).durationNs / 1_000_000.0

      val value =
        (selection.entries[i] as CounterTrack.Values.Value).value as MemorySummaryTrack.MemorySummaryDatum

      // The three byte counts pass through byteToMb, so each cell holds a Double that matches the
      // column classes declared above.
      val totalMb = value.total.byteToMb()
      val unusedMb = value.unused.byteToMb()
      val buffersMb = value.buffCache.byteToMb()

      tableModel.addRow(arrayOf(time, duration, totalMb, unusedMb, buffersMb))
    }

    return tableModel
  }

  /** Convert bytes to MB */
  private fun Long.byteToMb(): Double {
    // Divides by 1024 squared, so 536,870,912 bytes become 512.0 and 1,572,864 bytes become 1.5.
    val bytesToMbFactor = 1.0 / (1024.0 * 1024.0)
    return (this) * bytesToMbFactor
  }
}
