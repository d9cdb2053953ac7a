package com.android.tools.sherlock.common.system.perfetto.models.tracks.counters

import com.android.tools.sherlock.common.system.perfetto.TimeSpan
import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.ShowsTraceData
import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.Track
import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.TrackTraceData
import com.android.tools.sherlock.common.system.perfetto.query.QueryEngine
import com.android.tools.sherlock.common.system.perfetto.query.QueryEngineImpl
import com.android.tools.sherlock.common.system.utils.MoreFutures
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

/**
 * A track of several counters read together: at every time one of them has a sample, a row holds
 * the latest value of each (0 for a missing counter). Rows are `id, ts, end (or dur), value0,
 * value1, ...` in [columns] order, which the row parser reads from column 3 on.
 */
abstract class CombinedCountersTrack<D, V : CounterTrack.Values<D>>(
  qe: QueryEngine,
  id: String,
  val columns: List<Column>,
  /** Whether the counters have enough samples that a view of the whole trace is worth bucketing. */
  val needQuantize: Boolean,
  private val parser: (QueryEngine.Row) -> D?,
) : Track.WithQueryEngine<CounterTrack.Data<D>>(qe, id), ShowsTraceData {

  /** One counter of the track; a column without a counter reads as 0. */
  class Column(val counter: CounterInfo?) {
    fun valueSql(tsColumn: String): String =
      if (counter == null) "0"
      else "COALESCE((SELECT v.value FROM counter v WHERE v.track_id = ${counter.id} AND v.ts <= $tsColumn ORDER BY v.ts DESC LIMIT 1), 0)"

    companion object {
      fun createColumn(counter: CounterInfo?): Column = Column(counter)
    }
  }

  override val traceData: TrackTraceData
    get() = TrackTraceData.ofTrackIds(columns.mapNotNull { it.counter?.id })

  /** The values of an empty selection. */
  abstract fun getEmptyValues(): V

  /** The values of one row. */
  abstract fun createValues(row: QueryEngine.Row, parser: (QueryEngine.Row) -> D?): V

  private val counterIds: String
    get() = columns.mapNotNull { it.counter?.id }.joinToString(", ")

  override fun initialize(): ListenableFuture<*> = Futures.immediateFuture(null)

  override fun computeData(request: Track.DataRequest): ListenableFuture<CounterTrack.Data<D>> =
    MoreFutures.transform(qe.query(rowsSql(endColumn = true, where = ""))) { result ->
      @Suppress("UNCHECKED_CAST") val data = CounterTrack.Data<D>(request) { row -> parser(row) as D }
      result.forEachRow { _, row -> data.add(row) }
      if (result.numRows > 0) data.copyLast(result.getLong(result.numRows - 1, 2, 0L))
      data
    }

  /** The values of the sample with the given id. */
  fun getValue(id: Long): ListenableFuture<V> =
    MoreFutures.transform(QueryEngineImpl.expectOneRow(qe.query(rowsSql(endColumn = false, where = "WHERE id = $id")))) {
      createValues(it, parser)
    }

  /** The values of the samples overlapping [range], combined into one selection. */
  @Suppress("UNCHECKED_CAST")
  fun getSelection(range: TimeSpan): ListenableFuture<V> =
    MoreFutures.transform(
      qe.query(rowsSql(endColumn = false, where = "WHERE ts < ${range.endNs} AND ts + dur > ${range.startNs}"))
    ) { result ->
      var values = getEmptyValues()
      result.forEachRow { _, row -> values = values.combine(createValues(row, parser)) as V }
      values
    }

  private fun rowsSql(endColumn: Boolean, where: String): String {
    if (columns.all { it.counter == null }) return "SELECT 0 id, 0 ts, 0 dur WHERE 0"
    val values = columns.mapIndexed { i, c -> "${c.valueSql("s.ts")} AS v$i" }.joinToString(", ")
    return """
      SELECT id, ts, ${if (endColumn) "ts + dur" else "dur"}, ${columns.indices.joinToString(", ") { "v$it" }}
      FROM (
        SELECT s.id, s.ts, LEAD(s.ts, 1, (SELECT end_ts FROM trace_bounds)) OVER (ORDER BY s.ts) - s.ts AS dur, $values
        FROM (SELECT MIN(id) AS id, ts FROM counter WHERE track_id IN ($counterIds) GROUP BY ts) s
      )
      $where
      ORDER BY ts
    """.trimIndent()
  }
}
