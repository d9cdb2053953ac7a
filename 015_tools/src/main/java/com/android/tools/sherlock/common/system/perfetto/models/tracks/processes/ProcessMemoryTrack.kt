/*
 * Builds a combined counter track for one process's memory, with file, anonymous, shared and swap
 * counters. The companion picks the matching counters out of the trace data into a
 * ProcessMemoryCounterData. The constructor turns each counter into one column of the track. Each
 * query row becomes a ProcessMemoryDatum read from row columns 3 through 6, in the same order as
 * the columns are listed, and Values wraps these data and builds the selection view.
 */
package com.android.tools.sherlock.common.system.perfetto.models.tracks.processes

import com.android.tools.sherlock.common.system.models.PerfettoModel
import com.android.tools.sherlock.common.system.perfetto.models.ProcessInfo
import com.android.tools.sherlock.common.system.perfetto.models.state.PerfettoTraceState
import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.TrackTraceData
import com.android.tools.sherlock.common.system.perfetto.models.tracks.counters.CombinedCountersTrack
import com.android.tools.sherlock.common.system.perfetto.models.tracks.counters.CounterInfo
import com.android.tools.sherlock.common.system.perfetto.models.tracks.counters.CounterTrack
import com.android.tools.sherlock.common.system.perfetto.query.QueryEngine
import com.android.tools.sherlock.common.system.views.perfetto.trace.selection.processes.ProcessMemorySelectionView
import org.jetbrains.annotations.VisibleForTesting

/**
 * Any of the four counters may be null, and quantizing is decided over all four together. The
 * track key comes from the upid, so upid 12 gives "mem_12".
 */
class ProcessMemoryTrack(
  qe: QueryEngine,
  private val process: ProcessInfo,
  file: CounterInfo?,
  anon: CounterInfo?,
  shared: CounterInfo?,
  swap: CounterInfo?,
) : CombinedCountersTrack<ProcessMemoryTrack.ProcessMemoryDatum, ProcessMemoryTrack.Values>(
  qe,
  "mem_${process.upid}",
  listOf(
    CombinedCountersTrack.Column.createColumn(file),
    CombinedCountersTrack.Column.createColumn(anon),
    CombinedCountersTrack.Column.createColumn(shared),
    CombinedCountersTrack.Column.createColumn(swap),
  ),
  CounterInfo.needQuantize(file, anon, shared, swap),
  { row -> ProcessMemoryDatum(process, row.getLong(3), row.getLong(4), row.getLong(5), row.getLong(6)) }
) {
  override fun getEmptyValues(): Values = Values(listOf())

  // A negative upid is dropped from the trace data, so upid -1 yields a null upid while 7 stays 7.
  override val traceData: TrackTraceData get() = super.traceData.copy(upid = process.upid.takeIf { it >= 0L })

  // The parser must return non-null for every row, because the !! throws NullPointerException on a
  // null result.
  override fun createValues(row : QueryEngine.Row, parser : (QueryEngine.Row) -> ProcessMemoryDatum?) : Values = Values(row) { parser(it)!! }

  data class ProcessMemoryDatum(
    val process: ProcessInfo,
    val file: Long,
    val anon: Long,
    val shared: Long,
    val swap: Long
  )

  data class ProcessMemoryCounterData(
    val file: CounterInfo?,
    val anon: CounterInfo?,
    val shared: CounterInfo?,
    val swap: CounterInfo?
  ) {
    /**
     * This is true only when none of the four memory counters was found for the process.
     */
    val isAllNull: Boolean
      get() = file == null && anon == null && shared == null && swap == null
  }

  class Values : CounterTrack.Values<ProcessMemoryDatum> {
    constructor(row: QueryEngine.Row, parser: (QueryEngine.Row) -> ProcessMemoryDatum) : super(row, parser)
    constructor(entries: List<Value<ProcessMemoryDatum>>) : super(entries)

    override val title: String = "Process Memory Usage"

    override fun createUi(
      state: PerfettoTraceState,
      values: CounterTrack.Values<ProcessMemoryDatum>
    ): ProcessMemorySelectionView =
      ProcessMemorySelectionView(state, this)

    override fun createValues(entries: List<Value<ProcessMemoryDatum>>): CounterTrack.Values<ProcessMemoryDatum> =
      Values(entries)
  }

  companion object {
    private const val FILE_MEM_COUNTER_NAME = "mem.rss.file"
    private const val ANON_MEM_COUNTER_NAME = "mem.rss.anon"
    private const val SHARED_MEM_COUNTER_NAME = "mem.rss.shmem"
    private const val SWAP_MEM_COUNTER_NAME = "mem.swap"

    /**
     * The same list drives isMemoryCounter, so adding a name here lets such counters pass the
     * filter, though only the four named finds below pick them up.
     */
    @VisibleForTesting
    val MEMORY_COUNTER_NAMES = listOf(
      FILE_MEM_COUNTER_NAME,
      ANON_MEM_COUNTER_NAME,
      SHARED_MEM_COUNTER_NAME,
      SWAP_MEM_COUNTER_NAME
    )

    /**
     * Creates a [ProcessMemoryCounterData] instance from the counters of the trace data.
     *
     * @param data the trace data holding the counters
     * @param upid the unique pid of the process
     *
     * @return a [ProcessMemoryCounterData] instance
     */
    fun getProcessMemoryCounterData(
      data: PerfettoModel.Data,
      upid: Long
    ): ProcessMemoryCounterData {
      // This keeps only process-scoped counters of this upid that have at least one sample and a
      // memory name, so a counter with zero samples is treated as absent.
      val counters = data.counters.values.filter { c ->
        c.type == CounterInfo.Type.Process &&
                c.ref == upid &&
                c.sampleCount > 0 &&
                isMemoryCounter(c)
      }

      // Each find returns the first counter with that name, or null if there is none, so among
      // duplicates the earliest in the filtered list wins.
      return ProcessMemoryCounterData(
        file = counters.find { c -> c.name == FILE_MEM_COUNTER_NAME },
        anon = counters.find { c -> c.name == ANON_MEM_COUNTER_NAME },
        shared = counters.find { c -> c.name == SHARED_MEM_COUNTER_NAME },
        swap = counters.find { c -> c.name == SWAP_MEM_COUNTER_NAME },
      )
    }

    private fun isMemoryCounter(c: CounterInfo) = MEMORY_COUNTER_NAMES.contains(c.name)
  }
}
