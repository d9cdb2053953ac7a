/*
 * Supplies the two views that SelectionDetailsView asks for when counter samples are selected. The
 * single-sample view builds one key/value column through SingleSelectionViewBuilder. The table
 * model gets one row per entry. Both views give time relative to the trace start rather than as an
 * absolute timestamp.
 */
package com.android.tools.sherlock.common.system.views.perfetto.trace.selection.counters

import com.android.tools.sherlock.common.system.perfetto.TimeSpan
import com.android.tools.sherlock.common.system.perfetto.models.state.PerfettoTraceState
import com.android.tools.sherlock.common.system.perfetto.models.tracks.counters.SimpleCounterTrack
import com.android.tools.sherlock.common.system.views.perfetto.trace.selection.common.SelectionDetailsView
import com.android.tools.sherlock.common.system.views.perfetto.trace.selection.common.SelectionTable
import com.android.tools.sherlock.common.system.views.perfetto.trace.selection.common.SingleSelectionViewBuilder
import javax.swing.JComponent
import javax.swing.table.TableModel

/** The selected counter samples: one sample's counter, value, time and duration, or a table of them. */
class CountersSelectionView(state: PerfettoTraceState, values: SimpleCounterTrack.SimpleValues) :
  SelectionDetailsView<SimpleCounterTrack.SimpleValues>(state, values) {

  override fun createSingleSelectionView(state: PerfettoTraceState, selection: SimpleCounterTrack.SimpleValues): JComponent {
    // Only the first entry is shown. The precondition is at least one entry, since first() throws
    // on an empty list.
    val entry = selection.entries.first()
    val builder = SingleSelectionViewBuilder()
    val column = SingleSelectionViewBuilder.createColumnContent()
    val group = SingleSelectionViewBuilder.createKeyValueGroup("Counter")
    group.addEntry("Name:", entry.value.name)
    group.addEntry("Value:", entry.value.unit.format(entry.value.datum))
    // Time is relative to the trace start. A sample at 1 500 000 000 ns in a trace starting at 1
    // 000 000 000 ns passes 500 000 000 ns to the formatter.
    group.addEntry("Time:", TimeSpan.timeToString(entry.timestampNs - state.traceTime.startNs))
    group.addEntry("Duration:", TimeSpan.timeToString(entry.durationNs))
    column.addKeyValueGroup(group)
    builder.addColumn(column)
    return builder.buildView()
  }

  override fun createMultiSelectTableModel(state: PerfettoTraceState, selection: SimpleCounterTrack.SimpleValues): TableModel {
    // Headers and column classes come in map insertion order, which mapOf keeps, so each row array
    // below must list its values in that same order.
    val model =
      SelectionTable.SelectionTableModel(
        mapOf(
          "Counter" to String::class.java,
          "Time (ms)" to Double::class.java,
          "Duration (ms)" to Double::class.java,
          "Value" to Double::class.java,
        )
      )
    for (entry in selection.entries) {
      model.addRow(
        arrayOf<Any>(
          entry.value.name,
          (entry.timestampNs - state.traceTime.startNs) / 1_000_000.0,
          entry.durationNs / 1_000_000.0,
          entry.value.datum,
        )
      )
    }
    return model
  }
}
