/*
 * Holds selected rows of the `sched` table as six parallel lists, read in the column order that
 * the companion's queries select. The companion's SQL builders all go through one helper that runs
 * the query and wraps the result, so every lookup (by id, by CPU, by CPUs, by process, by id list)
 * yields the same shape. combine merges two selections and drops duplicate ids, timeRange spans
 * them with unfinished slices counted as zero length, and buildUi lists one line per slice.
 * thenSelectThreads chains on a pending lookup to add the slices' threads to the trace state's
 * selected threads.
 */
package com.android.tools.sherlock.common.system.perfetto.models.tracks.cpu

import com.android.tools.sherlock.common.system.perfetto.TimeSpan
import com.android.tools.sherlock.common.system.perfetto.models.selection.Selection
import com.android.tools.sherlock.common.system.perfetto.models.state.PerfettoTraceState
import com.android.tools.sherlock.common.system.perfetto.query.QueryEngine
import com.android.tools.sherlock.common.system.utils.MoreFutures
import com.android.tools.sherlock.common.system.views.perfetto.trace.selection.common.KeyValueGridPanel
import com.google.common.util.concurrent.ListenableFuture
import com.intellij.ui.components.JBScrollPane
import java.awt.Component

/** Selected CPU scheduling slices (rows of the `sched` table): which thread ran when, on which CPU. */
class CpuSlices private constructor(result: QueryEngine.Result) : Selection<CpuSlices> {
  /**
   * Index i of each of the six lists describes the same slice, so every add must touch all six.
   */
  val ids = mutableListOf<Long>()
  val times = mutableListOf<Long>()
  /**
   * A negative duration marks a slice that did not end; timeRange clamps it to 0 and buildUi shows
   * "did not end".
   */
  val durs = mutableListOf<Long>()
  val cpus = mutableListOf<Int>()
  val utids = mutableListOf<Long>()
  /**
   * Empty when the row had no end state, through the COALESCE in COLUMNS.
   */
  val endStates = mutableListOf<String>()

  init {
    // Columns are read by position, so this order must match COLUMNS: id, ts, dur, cpu, utid, end
    // state.
    result.forEachRow { _, row ->
      ids.add(row.getLong(0))
      times.add(row.getLong(1))
      durs.add(row.getLong(2))
      cpus.add(row.getInt(3))
      utids.add(row.getLong(4))
      endStates.add(row.getString(5))
    }
  }

  override val title: String
    get() = if (count == 1) "CPU slice" else "CPU slices"

  override val count: Int
    get() = ids.size

  override fun isEmpty(): Boolean = ids.isEmpty()

  /**
   * A linear scan of the ids.
   */
  override fun contains(key: Long): Boolean = key in ids

  /** Both sets of slices; slices already here are not added twice. */
  override fun combine(other: CpuSlices): CpuSlices {
    // An empty side returns the other operand itself, not a copy, so the result can be the same
    // object as this or other.
    if (other.isEmpty()) return this
    if (isEmpty()) return other
    // The constructor only reads a query result, so an empty one is made and its lists are filled
    // by hand.
    val combined = CpuSlices(QueryEngine.Result.EMPTY)
    for (source in listOf(this, other)) {
      for (i in source.ids.indices) {
        // The first copy of an id wins: this [1, 2] with other [2, 3] gives [1, 2, 3], with slice
        // 2 taken from this; the `in` check is linear, so merging is quadratic in the slice count.
        if (source.ids[i] in combined.ids) continue
        combined.ids.add(source.ids[i])
        combined.times.add(source.times[i])
        combined.durs.add(source.durs[i])
        combined.cpus.add(source.cpus[i])
        combined.utids.add(source.utids[i])
        combined.endStates.add(source.endStates[i])
      }
    }
    return combined
  }

  /**
   * For example, times [100, 200] with durs [50, -1] give TimeSpan(100, 200), since the unfinished
   * slice counts as ending at its start.
   */
  override val timeRange: TimeSpan
    get() =
      if (isEmpty()) TimeSpan.ZERO
      else TimeSpan(times.min(), ids.indices.maxOf { times[it] + maxOf(durs[it], 0) })

  /** One line per slice: the thread, its CPU, when and for how long it ran. */
  override fun buildUi(state: PerfettoTraceState): Component? {
    if (isEmpty()) return null
    val panel = KeyValueGridPanel()
    // More than one slice adds the count, for example "CPU slices (3)".
    panel.addTitle(if (count == 1) title else "$title ($count)")
    for (i in ids.indices) {
      // A thread the state does not know is shown by its utid.
      val thread = state.getThreadInfo(utids[i])?.display ?: "utid ${utids[i]}"
      // The start is shown relative to the trace start: ts 1500 in a trace starting at 1000 shows
      // 500 ns, formatted.
      val start = TimeSpan.timeToString(times[i] - state.traceTime.startNs)
      val duration = if (durs[i] < 0) "did not end" else TimeSpan.timeToString(durs[i])
      panel.addRow(thread, "CPU ${cpus[i]}, at $start for $duration${if (endStates[i].isEmpty()) "" else ", then ${endStates[i]}"}")
    }
    return JBScrollPane(panel)
  }

  companion object {
    private const val COLUMNS = "s.id, s.ts, s.dur, s.cpu, s.utid, COALESCE(s.end_state, '')"

    /**
     * A slice overlaps when it starts before the range's end and either never ended or ends after
     * its start; for the range 100 to 200, ts 50 with dur 60 (ending 110) is included, and ts 50
     * with dur 50 (ending 100) is not.
     */
    private fun overlaps(range: TimeSpan) = "s.ts < ${range.endNs} AND (s.dur < 0 OR s.ts + s.dur > ${range.startNs})"

    private fun query(qe: QueryEngine, sql: String): ListenableFuture<CpuSlices> =
      MoreFutures.transform(qe.query(sql)) { CpuSlices(it) }

    /**
     * A missing id gives a result with no rows, so the selection is empty.
     */
    fun getSlice(qe: QueryEngine, id: Long): ListenableFuture<CpuSlices> =
      query(qe, "SELECT $COLUMNS FROM sched s WHERE s.id = $id")

    /** The slices of one CPU overlapping [range]. */
    fun getSlices(qe: QueryEngine, range: TimeSpan, cpu: Int): ListenableFuture<CpuSlices> =
      query(qe, "SELECT $COLUMNS FROM sched s WHERE s.cpu = $cpu AND ${overlaps(range)} ORDER BY s.ts")

    /** The slices of several CPUs overlapping [range]. */
    fun getSlices(qe: QueryEngine, range: TimeSpan, cpus: List<Int>): ListenableFuture<CpuSlices> =
      query(qe, "SELECT $COLUMNS FROM sched s WHERE s.cpu IN (${cpus.joinToString(", ")}) AND ${overlaps(range)} ORDER BY s.ts")

    /** The slices of one process's threads overlapping [range]. */
    fun getSlices(qe: QueryEngine, range: TimeSpan, process: Long): ListenableFuture<CpuSlices> =
      query(
        qe,
        "SELECT $COLUMNS FROM sched s JOIN thread t USING (utid) WHERE t.upid = $process AND ${overlaps(range)} ORDER BY s.ts",
      )

    /** The slices of one CPU with the given ids, a comma separated list. */
    fun getSlices(qe: QueryEngine, ids: String, cpu: Int): ListenableFuture<CpuSlices> {
      // Pieces that are not numbers are dropped, so "3, x,5" becomes "3, 5" and only numbers reach
      // the SQL.
      val idList = ids.split(',').mapNotNull { it.trim().toLongOrNull() }.joinToString(", ")
      return query(qe, "SELECT $COLUMNS FROM sched s WHERE s.cpu = $cpu AND s.id IN ($idList) ORDER BY s.ts")
    }

    /** Once the slices are read, their threads become the selected threads. */
    fun thenSelectThreads(slices: ListenableFuture<CpuSlices>, state: PerfettoTraceState): ListenableFuture<CpuSlices> =
      MoreFutures.transform(slices) { s ->
        for (utid in s.utids.distinct()) {
          // Each utid is looked up once; threads the state does not know are skipped.
          state.getThreadInfo(utid)?.let { state.addSelectedThread(it) }
        }
        // The same slices are passed on, so callers get them only after their threads are
        // selected.
        s
      }
  }
}
