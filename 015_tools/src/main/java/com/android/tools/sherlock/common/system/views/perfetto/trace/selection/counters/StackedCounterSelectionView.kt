/*
 * Shows details for a selection of stacked counter values. A selection with one entry gets a
 * key-value group with its time, its duration and each counter's formatted value. Any other
 * selection gets a table with one row per entry. Times are measured from the trace start. Each
 * entry's Datum values are matched to selection.counters by position.
 */
package com.android.tools.sherlock.common.system.views.perfetto.trace.selection.counters

import com.android.tools.sherlock.common.system.perfetto.TimeSpan.Companion.timeToString
import com.android.tools.sherlock.common.system.perfetto.models.state.PerfettoTraceState
import com.android.tools.sherlock.common.system.perfetto.models.tracks.counters.CounterTrack
import com.android.tools.sherlock.common.system.perfetto.models.tracks.counters.StackedCounterTrack
import com.android.tools.sherlock.common.system.views.perfetto.trace.selection.common.SelectionDetailsView
import com.android.tools.sherlock.common.system.views.perfetto.trace.selection.common.SelectionTable
import com.android.tools.sherlock.common.system.views.perfetto.trace.selection.common.SingleSelectionViewBuilder
import com.android.tools.sherlock.common.system.views.perfetto.trace.selection.common.SingleSelectionViewBuilder.Companion.createColumnContent
import com.android.tools.sherlock.common.system.views.perfetto.trace.selection.common.SingleSelectionViewBuilder.Companion.createKeyValueGroup

import javax.swing.JComponent
import javax.swing.table.TableModel

import org.jetbrains.annotations.VisibleForTesting

/** Shows information about the given selected [StackedCounterTrack.Values]. */
open class StackedCounterSelectionView<T : StackedCounterTrack.Values>(
    state: PerfettoTraceState,
    values: T,
) : SelectionDetailsView<T>(state, values) {

  override fun createSingleSelectionView(
      state: PerfettoTraceState,
      selection: T,
  ): JComponent {
    // Only the first entry is shown. The casts assume each entry is a CounterTrack.Values.Value
    // holding a StackedCounterTrack.Datum.
    val entry = selection.entries.first() as CounterTrack.Values.Value

    val data = createKeyValueGroup("Value")
    data.addEntry("Time:", timeToString(entry.timestampNs - state.traceTime.startNs))
    data.addEntry("Duration:", timeToString(entry.durationNs))
    selection.counters.forEachIndexed { i, counter ->
      data.addEntry("${counter.name}:", counter.unit.format((entry.value as StackedCounterTrack.Datum).values[i].toDouble()))
    }

    return SingleSelectionViewBuilder()
      .addColumn(createColumnContent().addKeyValueGroup(data))
      .buildView()
  }

  override fun createMultiSelectTableModel(
    state: PerfettoTraceState,
    selection: T,
  ): TableModel {
    val rawCols = listOf("Time (ms)", "Duration (ms)") +
      selection.counters.map {
        if (it.unit.name.isNotEmpty()) "${it.name} (${it.unit.name})" else it.name
      }
    val cols: List<String> = deduplicateColumnNames(rawCols)
    // associateWith keys the column types by name, so repeated names would merge into one column.
    // Deduplicating first keeps cols.size equal to the two time columns plus one per counter.
    // Every column is typed Double.
    val model = SelectionTable.SelectionTableModel(cols.associateWith { Double::class.javaObjectType })

    for (entry in selection.entries) {
      model.addRow(
        Array(cols.size) { index ->
          when (index) {
            // Dividing by 1e6 matches the "(ms)" headers. For example, a timestamp 5,000,000 ns
            // after the trace start becomes 5.0. Counter values stay raw numbers, unlike the
            // single view's unit formatting.
            0 -> (entry.timestampNs - state.traceTime.startNs) / 1e6
            // Columns after the first two map to Datum values[index - 2].
            1 -> entry.durationNs / 1e6
            else -> {
              (entry.value as StackedCounterTrack.Datum).values[index - 2].toDouble()
            }
          }
        }
      )
    }

    return model
  }

  companion object {
    /**
     * Returns a deduplicated copy of the given column names. Duplicate names are suffixed with
     * `" (1)"`, `" (2)"`, and so on until unique.
     */
    @VisibleForTesting
    internal fun deduplicateColumnNames(rawCols: List<String>): List<String> {
      val seen = LinkedHashSet<String>()
      return rawCols.map { rawName ->
        var name = rawName
        var index = 1
        // For example, ["A", "A", "A"] becomes "A", "A (1)", "A (2)". The loop also skips suffixes
        // that are already taken: ["A (1)", "A", "A"] makes the third name try "A (1)" and then
        // settle on "A (2)".
        while (!seen.add(name)) {
          name = "$rawName ($index)"
          index++
        }
        name
      }
    }
  }
}
