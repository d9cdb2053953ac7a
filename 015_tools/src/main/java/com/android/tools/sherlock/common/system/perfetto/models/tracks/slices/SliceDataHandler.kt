package com.android.tools.sherlock.common.system.perfetto.models.tracks.slices

import com.android.tools.sherlock.common.system.perfetto.TimeSpan
import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.Track
import com.android.tools.sherlock.common.system.perfetto.query.QueryEngine
import com.android.tools.sherlock.common.system.perfetto.query.QueryEngineImpl
import com.android.tools.sherlock.common.system.perfetto.query.SqlDataHandler
import com.android.tools.sherlock.common.system.utils.MoreFutures
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.MoreExecutors

/**
 * Reads the slices of a track from trace-processor. The slices come from [getSourceTableClause]
 * (the `slice` table unless a subclass names another source), each column defined by
 * [getColumnDefinition]; [initialize] puts them in a view named after [name].
 */
abstract class SliceDataHandler<D : SliceDataHandler.Data>(private val qe: QueryEngine, private val name: String) :
  SqlDataHandler<D> {

  /** The slices drawn for one request: parallel arrays, one entry per slice, in start order. */
  open class Data(request: Track.DataRequest, rows: Int) : Track.Data(request) {
    val ids = LongArray(rows)
    val starts = LongArray(rows)
    val ends = LongArray(rows)
    val depths = IntArray(rows)
    val titles = Array(rows) { "" }

    /** The slice's duration; -1 for a slice that did not end, drawn up to the request's end. */
    val originalDurs = LongArray(rows)

    /** How many slices each drawn slice stands for (narrow neighbours are merged into one). */
    val counts = LongArray(rows) { 1L }
    val categories = Array(rows) { "" }
  }

  /** The table, or a parenthesised query with an alias, that the slices are read from. */
  open fun getSourceTableClause(): String = "slice"

  /** The source of the children whose time is taken from a slice's own. */
  open fun getSelfDurationChildSource(): String = "slice"

  /** The trace-processor modules the source needs. */
  open fun getRequiredModules(): List<String> = emptyList()

  /** The metrics the source needs run first. */
  open val requiredMetrics: List<String>
    get() = emptyList()

  /** Columns read after the [Slices.StandardSliceColumns]. */
  open val extraDataColumns: List<SliceColumn>
    get() = emptyList()

  /** The SQL expression of a column; by default the source's column of the same name. */
  open fun getColumnDefinition(column: SliceColumn): String = column.colName

  /** The extra columns that drawing needs; each slice's values are handed to [populateExtraData]. */
  open val visualizationExtraColumns: List<SliceColumn>
    get() = emptyList()

  /** Stores the [visualizationExtraColumns] of [row] (read from column 6 on) as slice [idx] of [data]. */
  open fun populateExtraData(data: D, row: QueryEngine.Row, idx: Int) {}

  /** Where [column] is in the rows that [buildSlices] reads. */
  fun selectionQueryColumnIndex(column: SliceColumn): Int = column.columnIndex

  abstract fun buildSlices(row: QueryEngine.Row, args: ArgSet, flows: SliceFlows): Slices

  abstract fun buildSlices(result: QueryEngine.Result): Slices

  abstract fun createData(request: Track.DataRequest, rows: Int): D

  private val viewName = "sherlock_slices_" + name.replace(Regex("[^A-Za-z0-9_]"), "_")

  private val columns: List<SliceColumn>
    get() = Slices.StandardSliceColumns.entries + extraDataColumns

  private val selectColumns: String
    get() = columns.joinToString(", ") { it.colName }

  override fun initialize(): ListenableFuture<QueryEngine.Result> {
    val select = columns.joinToString(", ") { "${getColumnDefinition(it)} AS ${it.colName}" }
    val statements =
      getRequiredModules().map { "INCLUDE PERFETTO MODULE $it;" } +
        requiredMetrics.map { "SELECT RUN_METRIC('$it');" } +
        listOf(QueryEngineImpl.dropView(viewName), QueryEngineImpl.createView(viewName, "SELECT $select FROM ${getSourceTableClause()}"))
    return qe.queries(*statements.toTypedArray())
  }

  /**
   * The slices overlapping the request's range. Slices at one depth that are narrower than the
   * sampling interval and meet the slice before them are merged into it, so no more than about one
   * slice per pixel is kept.
   */
  override fun computeData(request: Track.DataRequest): ListenableFuture<D> {
    val range = request.range
    val sql =
      "SELECT id, ts, dur, depth, name, category${visualizationExtraColumns.joinToString("") { ", " + it.colName }} FROM $viewName " +
        "WHERE ts < ${range.endNs} AND (dur < 0 OR ts + dur > ${range.startNs}) ORDER BY ts, depth"
    return MoreFutures.transform(qe.query(sql)) { result ->
      val kept = mutableListOf<Int>()
      val ends = LongArray(result.numRows)
      val lastByDepth = mutableMapOf<Int, Int>()
      val merged = IntArray(result.numRows) { 1 }
      result.forEachRow { i, row ->
        val ts = row.getLong(1)
        val dur = row.getLong(2)
        ends[i] = if (dur < 0) range.endNs else ts + dur
        val depth = row.getInt(3)
        val last = lastByDepth[depth]
        if (last != null && ends[i] - ts < request.samplingIntervalNs && ts <= ends[last] + request.samplingIntervalNs) {
          ends[last] = maxOf(ends[last], ends[i])
          merged[last]++
        } else {
          kept.add(i)
          lastByDepth[depth] = i
        }
      }
      val data = createData(request, kept.size)
      kept.forEachIndexed { k, i ->
        val row = result.getRow(i)
        data.ids[k] = row.getLong(0)
        data.starts[k] = row.getLong(1)
        data.ends[k] = ends[i]
        data.depths[k] = row.getInt(3)
        data.titles[k] = if (row.isNull(4)) "" else row.getString(4)
        data.originalDurs[k] = row.getLong(2)
        data.counts[k] = merged[i].toLong()
        data.categories[k] = if (row.isNull(5)) "" else row.getString(5)
        populateExtraData(data, row, k)
      }
      data
    }
  }

  /** The slice with the given id, with its args and flows. */
  fun getSlice(id: Long): ListenableFuture<Slices> {
    val rowFuture = QueryEngineImpl.expectOneRow(qe.query("SELECT $selectColumns FROM $viewName WHERE id = $id"))
    return MoreFutures.transformAsync(rowFuture) { row ->
      val argSetId = row.getLong(Slices.StandardSliceColumns.ARG_SET_ID.columnIndex)
      val args = if (argSetId < 0) Futures.immediateFuture(ArgSet.EMPTY) else ArgSet[qe, argSetId]
      // Flows need trace-processor's flow functions; without them the slice has no flows.
      val flows =
        Futures.catching(
          MoreFutures.transform(qe.query(SliceFlows.flowsSql(id))) { SliceFlows.of(it, id) },
          Exception::class.java,
          { SliceFlows.EMPTY },
          MoreExecutors.directExecutor(),
        )
      MoreFutures.transformAsync(args) { argSet -> MoreFutures.transform(flows) { buildSlices(row, argSet, it) } }
    }
  }

  /** The slices overlapping [range] with a depth from [minDepth] to [maxDepth]. */
  fun getSlices(range: TimeSpan, minDepth: Int, maxDepth: Int): ListenableFuture<Slices> =
    MoreFutures.transform(
      qe.query(
        "SELECT $selectColumns FROM $viewName WHERE ts < ${range.endNs} AND (dur < 0 OR ts + dur > ${range.startNs}) " +
          "AND depth BETWEEN $minDepth AND $maxDepth ORDER BY ts"
      )
    ) {
      buildSlices(it)
    }
}
