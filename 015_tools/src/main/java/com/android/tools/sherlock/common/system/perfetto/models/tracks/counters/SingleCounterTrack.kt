/*
 * Serves one counter track of a Perfetto trace through SQL objects in the query engine. initialize
 * builds a view of the counter's samples, shaped by its interpolation, plus a window table and a
 * span table that joins the two. computeData rewrites the window for each request, then reads raw
 * rows or per-bucket summaries from the span table. getValue and getValues read samples straight
 * from the view. computeData and getValue query objects that initialize creates but do not call
 * it, while getValues waits on it first.
 */
package com.android.tools.sherlock.common.system.perfetto.models.tracks.counters

import androidx.compose.runtime.internal.StabilityInferred
import com.android.tools.sherlock.common.system.perfetto.TimeSpan
import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.Track
import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.TrackTraceData
import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.Window
import com.android.tools.sherlock.common.system.perfetto.query.QueryEngine
import com.android.tools.sherlock.common.system.perfetto.query.QueryEngineImpl
import com.android.tools.sherlock.common.system.utils.MoreFutures
import com.google.common.util.concurrent.ListenableFuture

@StabilityInferred(parameters = 0)
open class SingleCounterTrack(
    qe: QueryEngine,
    override val counter: CounterInfo,
) : Track.WithQueryEngine<CounterTrack.Data<SimpleCounterTrack.SimpleDatum>>(qe, "counter_${counter.id}"), SimpleCounterTrack {

    companion object {
        /**
         * Bucket width in pixels. computeData multiplies it by samplingIntervalNs, so 1000 ns per
         * pixel gives a 5000 ns bucket.
         */
        private const val BUCKET_SIZE_PX: Int = 5
    }

    /**
     * counter.ref fills the thread, process or CPU slot according to counter.type. A CPU ref is
     * narrowed to Int.
     */
    override val traceData: TrackTraceData
        get() = TrackTraceData.ofTrackIds(
            listOf(counter.id),
            if (counter.type == CounterInfo.Type.Thread) counter.ref else null,
            if (counter.type == CounterInfo.Type.Process) counter.ref else null,
            listOfNotNull(if (counter.type == CounterInfo.Type.Cpu) counter.ref.toInt() else null),
        )

    /**
     * Shared by every initialize call under the same lock, so the SQL objects are built once and
     * later callers get the same future.
     */
    private var initFuture: ListenableFuture<*>? = null
    override fun initialize(): ListenableFuture<*> = synchronized(this) {
        initFuture ?: run {
            val tableVals = tableName("vals")
            val tableSpan = tableName("span")
            val tableWindow = tableName("window")
            // The span table and window are dropped before the view they read from. The view and
            // window are created before the span table that joins them.
            qe.queries(
                QueryEngineImpl.dropTable(tableSpan),
                QueryEngineImpl.dropTable(tableWindow),
                QueryEngineImpl.dropView(tableVals),
                QueryEngineImpl.createView(tableVals, viewSql()),
                QueryEngineImpl.createWindow(tableWindow),
                QueryEngineImpl.createSpan(tableSpan, "$tableVals, $tableWindow")
            )
        }.also { initFuture = it }
    }

    override fun computeData(request: Track.DataRequest): ListenableFuture<CounterTrack.Data<SimpleCounterTrack.SimpleDatum>> {
        val span = request.samplingIntervalNs * BUCKET_SIZE_PX
        // Example: 5000 samples, avgIntervalNs 2000 and samplingIntervalNs 1000 give a 5000 ns
        // span, which is over 2000, so buckets are quantized. Exactly 2000 samples never quantize.
        val window = if (counter.sampleCount > 2000L && span > counter.avgIntervalNs) {
            // Only quantize the timeline if there are many samples
            // and a bucket is wider than the average sampling interval.
            Window.compute(request, BUCKET_SIZE_PX)
        } else {
            Window.compute(request)
        }

        // The span table reads this window, so the query runs only after the window is rewritten.
        val createWindowFuture = window.recreateWindow(qe, tableName("window"))
        return MoreFutures.transformAsync(createWindowFuture) {
            computeData(request, window)
        }
    }

    private fun computeData(req: Track.DataRequest, win: Window): ListenableFuture<CounterTrack.Data<SimpleCounterTrack.SimpleDatum>> {
        // Both queries return id, start, end, value and count, the column order that simpleData
        // and copyLast read.
        val future = qe.query(if (win.isQuantized) summarySql() else counterSql())
        return MoreFutures.transform(future) { result ->
            val rows = result.numRows
            // With no rows the empty data is returned without calling copyLast.
            if (rows == 0) {
                simpleData(req)
            } else {
                val data = simpleData(req)
                result.forEachRow { _, r ->
                    data.add(r)
                }
                // Passes the end timestamp (column 2) of the final row, defaulting to 0.
                data.copyLast(result.getLong(rows - 1, 2, 0L))
                data
            }
        }
    }
    override fun getValue(id: Long): ListenableFuture<SimpleCounterTrack.SimpleValues> {

        // valueSql filters the view by a single id.
        val future = QueryEngineImpl.expectOneRow(qe.query(valueSql(id)))
        return MoreFutures.transform(future) { row ->
            SimpleCounterTrack.SimpleValues(row) { u -> SimpleCounterTrack.SimpleDatum(counter.name, u.getDouble(3), counter.unit) }
        }
    }

    override fun getValues(range: TimeSpan): ListenableFuture<SimpleCounterTrack.SimpleValues> {
        val queryFuture = MoreFutures.transformAsync(initialize()) {
            qe.query(rangeSql(range))
        }
        return MoreFutures.transform(queryFuture) { result ->
            if (result.numRows == 0) {
                SimpleCounterTrack.SimpleValues(emptyList())
            } else {
                // The first row seeds the fold, and each later row is merged through combine in ts
                // order.
                val firstValue = SimpleCounterTrack.SimpleValues(result.getRow(0)) { u ->
                    SimpleCounterTrack.SimpleDatum(counter.name, u.getDouble(3), counter.unit)
                }
                (1 until result.numRows)
                    .fold(firstValue) { accumulator, index ->
                        val nextRow = result.getRow(index)
                        val nextValue = SimpleCounterTrack.SimpleValues(nextRow) { u ->
                            SimpleCounterTrack.SimpleDatum(counter.name, u.getDouble(3), counter.unit)
                        }
                        accumulator.combine(nextValue) as SimpleCounterTrack.SimpleValues
                    }
            }
        }
    }

    protected open fun viewSql(): String {
        // Each view exposes ts, dur, value and id. Only Delta adds full_dur, which summarySql
        // needs.
        return when (counter.interpolation) {
            CounterInfo.Interpolation.Delta -> viewSqlDelta()
            CounterInfo.Interpolation.Event -> viewSqlEvent()
            CounterInfo.Interpolation.Monotonic -> viewSqlMonotonic()
            CounterInfo.Interpolation.RateDelta -> viewSqlRateDelta()
        }
    }

    /**
     * Each sample lasts until the next one. The last sample lasts until the trace's end_ts.
     * full_dur repeats dur so summarySql can weight value by dur/full_dur: value 10 with dur 3 of
     * full_dur 6 adds 5.
     */
    private fun viewSqlDelta(): String = """
        SELECT ts, LEAD(ts, 1, (SELECT end_ts FROM trace_bounds)) OVER win - ts dur, value, id,
          LEAD(ts, 1, (SELECT end_ts FROM trace_bounds)) OVER win - ts full_dur
        FROM counter
        WHERE track_id = ${counter.id}
        WINDOW win AS (ORDER BY ts)
    """.trimIndent()

    private fun viewSqlEvent(): String = """
        SELECT ts, LEAD(ts, 1, (SELECT end_ts FROM trace_bounds)) OVER win - ts dur, value, id
        FROM counter
        WHERE track_id = ${counter.id}
        WINDOW win AS (ORDER BY ts)
    """.trimIndent()

    /**
     * Samples 100 at ts 0 and 150 at ts 10 become one row with ts 1, dur 10, value 50 and the
     * second sample's id. The last sample has no next row, so its dur and value are null.
     */
    private fun viewSqlMonotonic(): String = """
      SELECT
        (ts + 1) AS ts,
        (LEAD(ts) OVER win - ts) AS dur,
        (LEAD(value) OVER win - value) AS value,
        (LEAD(id) OVER win) AS id
      FROM counter
      WHERE track_id = ${counter.id}
      WINDOW win AS (ORDER BY ts)
    """.trimIndent()

    /**
     * Converts each change into a per-second rate. Value 4 followed by a sample 2e9 ns later
     * yields 2. The last row divides by null.
     */
    private fun viewSqlRateDelta(): String =
        """
      SELECT
        ts,
        (LEAD(ts) OVER win - ts) AS dur,
        value * 1e9 / (LEAD(ts) OVER win - ts) AS value,
        id
      FROM counter
      WHERE track_id = ${counter.id}
      WINDOW win AS (ORDER BY ts)
    """.trimIndent()

    private fun summarySql(): String {
        val aggregate = if (counter.interpolation == CounterInfo.Interpolation.Delta) {
            "SUM(value * dur / full_dur)"
        } else {
            "AVG(value)"
        }
        // One row per quantum_ts bucket. best_id is the id of the longest row in the bucket. MIN
        // and MAX give the bucket's extent, and COUNT becomes the count in column 4.
        return """
      SELECT best_id, MIN(ts), MAX(ts + dur), $aggregate, COUNT(*)
      FROM (
          SELECT *, FIRST_VALUE(id) OVER (PARTITION BY quantum_ts ORDER BY dur DESC) AS best_id
          FROM ${tableName("span")}
      )
      GROUP BY quantum_ts
    """.trimIndent()
    }

    private fun counterSql(): String = """
      SELECT id, ts, ts + dur, value, 1
      FROM ${tableName("span")}
    """.trimIndent()

    /**
     * Reads the view directly, so it needs no window.
     */
    private fun valueSql(id: Long): String = """
    SELECT id, ts, dur, value
    FROM ${tableName("vals")}
    WHERE id = $id
  """.trimIndent()

    /**
     * Keeps rows that overlap the range. With range 100..200, a row at ts 90 with dur 20 ends at
     * 110, so it is kept.
     */
    private fun rangeSql(timeRange: TimeSpan): String = """
      SELECT id, ts, dur, value
      FROM ${tableName("vals")}
      WHERE ts + dur >= ${timeRange.startNs} AND ts <= ${timeRange.endNs}
      ORDER BY ts
    """.trimIndent()

    /**
     * Each datum takes its value from column 3 and its sample count from column 4.
     */
    fun simpleData(request: Track.DataRequest): CounterTrack.Data<SimpleCounterTrack.SimpleDatum> =
        CounterTrack.Data(request) { u -> SimpleCounterTrack.SimpleDatum(counter.name, u.getDouble(3), counter.unit, u.getLong(4).toInt()) }
}
