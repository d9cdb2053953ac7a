/*
 * Builds the details panel for selected thread-state slices in a trace view. With a single slice
 * it shows one key-value group holding the start time relative to the trace start, the duration,
 * the process, the thread and the state. With several slices it fills a table that has one row per
 * process, thread and state combination, and it aggregates durations through DurationStatistics.
 * Both paths look up thread and process info in the PerfettoTraceState passed in.
 */
package com.android.tools.sherlock.common.system.views.perfetto.trace.selection.threads

import com.android.tools.sherlock.common.system.perfetto.TimeSpan
import com.android.tools.sherlock.common.system.perfetto.models.ThreadState
import com.android.tools.sherlock.common.system.perfetto.models.state.PerfettoTraceState
import com.android.tools.sherlock.common.system.perfetto.models.tracks.threads.ThreadTrack
import com.android.tools.sherlock.common.system.views.perfetto.trace.selection.common.DurationStatistics
import com.android.tools.sherlock.common.system.views.perfetto.trace.selection.common.SelectionDetailsView
import com.android.tools.sherlock.common.system.views.perfetto.trace.selection.common.SelectionTable
import com.android.tools.sherlock.common.system.views.perfetto.trace.selection.common.SingleSelectionViewBuilder
import com.android.tools.sherlock.common.system.views.perfetto.trace.selection.common.SingleSelectionViewBuilder.Companion.createColumnContent
import com.android.tools.sherlock.common.system.views.perfetto.trace.selection.common.SingleSelectionViewBuilder.Companion.createKeyValueGroup
import javax.swing.JComponent
import javax.swing.table.TableModel
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

class ThreadStateSlicesSelectionView(state: PerfettoTraceState, slices: ThreadTrack.StateSlices) :
  SelectionDetailsView<ThreadTrack.StateSlices>(state, slices) {
  /**
   * Data-class equality makes slices with the same upid, utid and state share one statistics
   * entry.
   */
  private data class ProcessThreadStateKey(val upid: Long, val utid: Long, val state: ThreadState)

  override fun createSingleSelectionView(
    state: PerfettoTraceState,
    selection: ThreadTrack.StateSlices,
  ): JComponent {
    val builder = SingleSelectionViewBuilder()
    val detailsColumn = createColumnContent()

    val sliceGroup = createKeyValueGroup("Slice")
    /**
     * The time is relative to the trace start: a slice starting at 1,500,000 ns in a trace
     * starting at 1,000,000 ns is shown as 500,000 ns.
     */
    sliceGroup.addEntry(
      "Time:",
      TimeSpan.timeToString(selection.startsNs.first() - state.traceTime.startNs),
    )

    /**
     * Reads originalDurNs, not durationsNs, and a value of -1 marks a slice that never ended.
     */
    val durationNs = selection.originalDurNs.first()
    val durationStr =
      when (durationNs) {
        -1L -> "(Did not end)"
        else -> TimeSpan.timeToString(durationNs)
      }
    sliceGroup.addEntry("Duration:", durationStr)

    /**
     * The process and thread rows appear only when thread info is found, and the process row also
     * needs process info for the thread's upid.
     */
    val threadInfo = state.getThreadInfo(selection.utids.first())
    threadInfo?.let {
      val processInfo = state.getProcessInfo(it.upid)
      processInfo?.let { process -> sliceGroup.addEntry("Process:", process.displayName) }
      sliceGroup.addEntry("Thread:", threadInfo.display)
    }

    /**
     * A null state leaves the State row out.
     */
    selection.states.first()?.let { sliceState -> sliceGroup.addEntry("State:", sliceState.label) }

    detailsColumn.addKeyValueGroup(sliceGroup)
    builder.addColumn(detailsColumn)
    return builder.buildView()
  }

  override fun createMultiSelectTableModel(
    state: PerfettoTraceState,
    selection: ThreadTrack.StateSlices,
  ): TableModel {
    // Each addRow array below lists its values in the same order as these entries.
    val colTypeByName =
      mapOf(
        "Process" to String::class.java,
        "PID" to Int::class.javaObjectType,
        "Thread" to String::class.java,
        "TID" to Int::class.javaObjectType,
        "State" to String::class.java,
        "Count" to Int::class.javaObjectType,
        "Wall Duration (ms)" to Double::class.javaObjectType,
        "Avg Wall Duration (ms)" to Double::class.javaObjectType,
      )

    val tableModel: SelectionTable.SelectionTableModel =
      SelectionTable.SelectionTableModel(colTypeByName = colTypeByName)

    // Group slice data by the combination of Process, Thread, and State
    val groupedSliceStats = mutableMapOf<ProcessThreadStateKey, DurationStatistics>()

    // Slices with a null state are skipped, so they add to no group or count.
    for (i in 0 until selection.count) {
      val utid = selection.utids[i]
      val threadState = selection.states[i] ?: continue

      val threadInfo = state.getThreadInfo(utid)
      // A missing thread falls back to upid -1, which makes the lookup below skip the process and
      // show an Unknown label.
      val upid = threadInfo?.upid ?: -1L

      val key = ProcessThreadStateKey(upid, utid, threadState)
      // The first slice seen for a key creates its statistics, and later slices with that key
      // append to it.
      val stats = groupedSliceStats.getOrPut(key) { DurationStatistics() }

      // Slices that did not end are counted with an infinite duration
      stats.durations.add(
        if (selection.durationsNs[i] == -1L) Duration.INFINITE
        else selection.durationsNs[i].toDuration(DurationUnit.NANOSECONDS)
      )
    }

    // mutableMapOf keeps insertion order, so rows follow the order in which each group first
    // appeared in the selection.
    groupedSliceStats.forEach { (key, stats) ->
      key.let { (upid, utid, threadState) ->
        val threadInfo = state.getThreadInfo(utid)
        val processInfo = if (upid != -1L) state.getProcessInfo(upid) else null

        // A missing process or thread shows an Unknown label with its id and 0 for PID or TID.
        tableModel.addRow(
          arrayOf<Any>(
            processInfo?.displayName ?: "Unknown (upid: $upid)",
            processInfo?.pid?.toInt() ?: 0,
            threadInfo?.display ?: "Unknown (utid: $utid)",
            threadInfo?.tid?.toInt() ?: 0,
            threadState.label,
            stats.occurrences,
            stats.totalDurationMs,
            stats.avgDurationMs,
          )
        )
      }
    }
    return tableModel
  }
}
