/*
 * Shows battery counter samples: a key-value panel when one sample is selected, otherwise a table
 * with one row per sample. Both overrides read each entry as a CounterTrack.Values.Value that
 * carries a BatterySummaryDatum. The table measures times in milliseconds from the trace start
 * held in the shared state.
 */
package com.android.tools.sherlock.common.system.views.perfetto.trace.selection.counters.battery

import com.android.tools.sherlock.common.system.perfetto.models.state.PerfettoTraceState
import com.android.tools.sherlock.common.system.perfetto.models.tracks.counters.CounterTrack
import com.android.tools.sherlock.common.system.perfetto.models.tracks.counters.battery.BatterySummaryTrack
import com.android.tools.sherlock.common.system.views.perfetto.trace.selection.common.SelectionDetailsView
import com.android.tools.sherlock.common.system.views.perfetto.trace.selection.common.SelectionTable
import com.android.tools.sherlock.common.system.views.perfetto.trace.selection.common.SingleSelectionViewBuilder
import com.android.tools.sherlock.common.system.views.perfetto.trace.tracks.counters.battery.BatterySummaryPanel
import javax.swing.JComponent
import javax.swing.table.TableModel

/** @param state Shared state of the trace Sherlock is visualizing. */
class BatterySelectionView(
  state: PerfettoTraceState,
  values: BatterySummaryTrack.Values
) : SelectionDetailsView<BatterySummaryTrack.Values>(state, values) {

  override fun createSingleSelectionView(
    state: PerfettoTraceState,
    selection: BatterySummaryTrack.Values
  ): JComponent {
    val builder = SingleSelectionViewBuilder()
    val detailsColumn = SingleSelectionViewBuilder.createColumnContent()

    // Add battery data
    val valueGroup = SingleSelectionViewBuilder.createKeyValueGroup("Value")
    // Only the first entry is read, and the casts throw ClassCastException if it is not a Value
    // that holds a BatterySummaryDatum.
    val firstValue =
      (selection.entries.first() as CounterTrack.Values.Value).value as BatterySummaryTrack.BatterySummaryDatum
    val charge = firstValue.charge
    val current = firstValue.current
    val capacity = firstValue.capacity

    valueGroup.addEntry("Charge:", BatterySummaryPanel.formatCharge(charge))
    // The label follows the sign of the current: a negative value such as -250 is shown as Current
    // In, while zero or any positive value is shown as Current Out.
    valueGroup.addEntry(
      if (current < 0) "Current In:" else "Current Out:",
      BatterySummaryPanel.formatCurrent(current)
    )
    valueGroup.addEntry("Capacity:", BatterySummaryPanel.formatCapacity(capacity))
    detailsColumn.addKeyValueGroup(valueGroup)

    builder.addColumn(detailsColumn)

    return builder.buildView()
  }

  override fun createMultiSelectTableModel(
    state: PerfettoTraceState,
    selection: BatterySummaryTrack.Values
  ): TableModel {
    // mapOf keeps insertion order, so each row array below must list its values in the same order
    // as these headers.
    val columnNames =
      mapOf(
        "Time (ms)" to Double::class.java,
        "Duration (ms)" to Double::class.java,
        "Capacity (%)" to Double::class.java,
        "Charge (mAH)" to Double::class.java,
        "Current (mA)" to Double::class.java
      )

    val tableModel = SelectionTable.SelectionTableModel(columnNames)

    (0 until selection.count).forEach { i ->
      val time =
        ((selection.entries[i] as CounterTrack.Values.Value).timestampNs - state.traceTime.startNs) /
          1_000_000.0
      // Time is relative to the trace start: a sample at 2,500,000,000 ns in a trace that starts
      // at 500,000,000 ns gives 2000.0 ms. The duration is divided by the same factor.
      val duration = (selection.entries[i] as CounterTrack.Values.Value).durationNs / 1_000_000.0

      val value =
        (selection.entries[i] as CounterTrack.Values.Value).value as BatterySummaryTrack.BatterySummaryDatum

      val capacity = value.capacity
      // Charge and current are divided by 1000 for the mAH and mA columns, while capacity goes
      // into the % column unchanged.
      val charge = value.charge / 1000.0
      val current = value.current / 1000.0

      tableModel.addRow(arrayOf<Any>(time, duration, capacity, charge, current))
    }

    return tableModel
  }
}
