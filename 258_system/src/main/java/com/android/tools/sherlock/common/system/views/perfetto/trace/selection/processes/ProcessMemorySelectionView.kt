/*
 * Builds Swing detail views for a selection of process memory samples from a Perfetto trace. One
 * sample gets a key-value panel, and several get a table model. Both paths read each entry's
 * timestamp relative to the trace start, its duration, and a ProcessMemoryDatum carrying shared,
 * anon, file and swap byte counts.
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

/**
 * The details view for all of the [ProcessMemoryTrack.Values] selection types.
 */
class ProcessMemorySelectionView(
        state: PerfettoTraceState,
        values: ProcessMemoryTrack.Values
) : SelectionDetailsView<ProcessMemoryTrack.Values>(state, values) {

    override fun createSingleSelectionView(
            state: PerfettoTraceState,
            selection: ProcessMemoryTrack.Values
    ): JComponent {
        val builder = SingleSelectionViewBuilder()
        val detailsColumn = SingleSelectionViewBuilder.createColumnContent()

        val memoryValue = SingleSelectionViewBuilder.createKeyValueGroup("Value")
        // Only the first entry is shown. first() throws on an empty entry list, and the cast
        // throws ClassCastException if the value is not a ProcessMemoryDatum.
        val firstValue = selection.entries.first().value as ProcessMemoryTrack.ProcessMemoryDatum
        // Time is measured from the trace start. For example, a timestamp of 5,000,000 ns with a
        // start of 2,000,000 ns formats 3,000,000 ns.
        val time = TimeSpan.timeToString(
                selection.entries.first().timestampNs - state.traceTime.startNs)
        val duration = TimeSpan.timeToString(selection.entries.first().durationNs)
        val shared = Units.numBytesToString(firstValue.shared)
        val anon = Units.numBytesToString(firstValue.anon)
        val file = Units.numBytesToString(firstValue.file)
        val swap = Units.numBytesToString(firstValue.swap)

        memoryValue.addEntry("Time:", time)
        memoryValue.addEntry("Duration:", duration)
        memoryValue.addEntry("Shared:", shared)
        memoryValue.addEntry("Anon:", anon)
        memoryValue.addEntry("File:", file)
        memoryValue.addEntry("Swap:", swap)

        detailsColumn.addKeyValueGroup(memoryValue)

        builder.addColumn(detailsColumn)
        return builder.buildView()
    }

    override fun createMultiSelectTableModel(
            state: PerfettoTraceState,
            selection: ProcessMemoryTrack.Values
    ): TableModel {
        // mapOf keeps insertion order, so this column order must match the order of values in each
        // row array built below.
        val colTypeByName: Map<String, Class<*>> = mapOf(
                "Process" to String::class.java,
                "Time (ms)" to Double::class.java,
                "Duration (ms)" to Double::class.java,
                "Shared (mb)" to Double::class.java,
                "Anon (mb)" to Double::class.java,
                "File (mb)" to Double::class.java,
                "Swap (mb)" to Double::class.java)

        val tableModel = SelectionTable.SelectionTableModel(colTypeByName)

        // Iterates by selection.count rather than entries.size, so count must not exceed the
        // number of entries.
        for (i in 0 until selection.count) {
            // Dividing nanoseconds by 1e6 yields fractional milliseconds, so 3,500,000 ns becomes
            // 3.5.
            val timeValue = (selection.entries[i].timestampNs - state.traceTime.startNs) / 1e6
            val durationValue = selection.entries[i].durationNs / 1e6

            // Same cast as the single view: any entry that is not a ProcessMemoryDatum throws
            // here.
            val values = selection.entries[i].value as ProcessMemoryTrack.ProcessMemoryDatum

            val trackName = values.process.displayName
            val shared = byteToMb(values.shared)
            val anon = byteToMb(values.anon)
            val file = byteToMb(values.file)
            val swap = byteToMb(values.swap)

            // Values follow the column order declared in colTypeByName: one String, then six
            // Doubles.
            val row = arrayOf<Any>(
                    trackName,
                    timeValue,
                    durationValue,
                    shared,
                    anon,
                    file,
                    swap
            )

            tableModel.addRow(row)
        }
        return tableModel
    }

    /**
     * Uses the binary factor 1,048,576, so 3,145,728 bytes gives 3.0.
     */
    private fun byteToMb(bytes: Long): Double {
        // 1024 * 1024 is evaluated in Int as 1,048,576, which fits without overflow before the
        // Double division.
        val bytesToMbFactor = 1.0 / (1024 * 1024)
        return bytes * bytesToMbFactor
    }
}
