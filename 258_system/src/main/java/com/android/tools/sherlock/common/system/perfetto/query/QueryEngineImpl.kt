/*
 * Runs Perfetto SQL on a trace-processor server and turns the replies into QueryEngine results.
 * query sends the SQL for the loaded capture through the client. It converts the reply proto
 * column by column with toResult, and replaces any failure with a QueryFailedException that
 * carries a readable message and the SQL. queries chains statements so each one starts only after
 * the previous future. The companion's helpers only build SQL text for tables, views and window or
 * span_join virtual tables, which callers then pass to query or queries.
 */
package com.android.tools.sherlock.common.system.perfetto.query

import com.android.tools.sherlock.common.system.server.Client
import com.android.tools.sherlock.common.system.utils.MoreFutures
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.google.gapid.proto.service.Service
import com.google.gapid.proto.service.path.Path
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/** A [QueryEngine] on a capture loaded in a trace-processor server through [client]. */
class QueryEngineImpl(
  override val project: Project,
  private val client: Client,
  private val capture: Path.Capture,
  override val file: VirtualFile,
) : QueryEngine {
  companion object {
    fun dropTable(name: String) = "DROP TABLE IF EXISTS $name"

    fun dropView(name: String) = "DROP VIEW IF EXISTS $name"

    fun createTable(name: String, sql: String) = "CREATE TABLE $name AS $sql"

    fun createTableIfNotExists(name: String, sql: String) = "CREATE TABLE IF NOT EXISTS $name AS $sql"

    fun createTableAsSelectIfNotExists(name: String, sql: String) = "CREATE TABLE IF NOT EXISTS $name AS $sql"

    fun createView(name: String, sql: String) = "CREATE VIEW $name AS $sql"

    /** A Perfetto view with a declared [schema], e.g. `(id LONG, name STRING)`. */
    fun createPerfettoView(name: String, schema: String, sql: String) = "CREATE PERFETTO VIEW $name$schema AS $sql"

    /** A window table over the whole trace, which track queries narrow to the visible range. */
    fun createWindow(name: String) = "CREATE VIRTUAL TABLE $name USING window"

    /** A window table over [durNs] from [startNs], cut in [quantumNs] buckets. */
    fun createWindow(name: String, startNs: Long, durNs: Long, quantumNs: Long) =
      "${createWindow(name)}; UPDATE $name SET window_start = $startNs, window_dur = $durNs, quantum = $quantumNs WHERE rowid = 0"

    fun createSpan(name: String, tables: String) = "CREATE VIRTUAL TABLE $name USING span_join($tables)"

    /** The single row of [result]; fails if it holds none or more than one. */
    fun expectOneRow(result: ListenableFuture<QueryEngine.Result>): ListenableFuture<QueryEngine.Row> =
      MoreFutures.transform(result) {
        // Zero rows and several rows both end here, e.g. an empty result gives "Expected one row,
        // got 0".
        if (it.numRows != 1) throw QueryFailedException("Expected one row, got ${it.numRows}")
        it.getRow(0)
      }

    /**
     * Each proto column becomes one list of cells in row order. A cell whose value case is none of
     * the four kinds, such as an unset one, becomes null, which the Row getters read as 0, 0.0 or
     * an empty string.
     */
    internal fun toResult(result: Service.QueryResult): QueryEngine.Result {
      val columns = result.columnsList.map { column ->
        column.cellsList.map { cell ->
          when (cell.valueCase) {
            Service.QueryCell.ValueCase.LONG -> cell.long
            Service.QueryCell.ValueCase.DOUBLE -> cell.double
            Service.QueryCell.ValueCase.STRING -> cell.string
            Service.QueryCell.ValueCase.BYTES -> cell.bytes.toByteArray()
            else -> null
          }
        }
      }
      // Names keep the proto's column order, so name i belongs to columns[i]; the row count is
      // taken from the reply, not from the cell lists.
      return QueryEngine.Result(result.columnsList.map { it.name }, columns, result.numRows.toInt())
    }
  }

  /**
   * With directExecutor, the handler runs on the thread that fails the future. Any Exception, from
   * the server or from toResult, becomes a QueryFailedException, so callers see one exception
   * type.
   */
  override fun query(sql: String): ListenableFuture<QueryEngine.Result> =
    Futures.catchingAsync(
      MoreFutures.transform(client.perfettoQuery(capture, sql)) { toResult(it) },
      Exception::class.java,
      { e -> Futures.immediateFailedFuture(QueryFailedException(failureMessage(e), sql)) },
      com.google.common.util.concurrent.MoreExecutors.directExecutor(),
    )

  /**
   * The fold starts from a completed EMPTY result, so a call with no SQL yields EMPTY. Each
   * statement is sent only from the step after the previous future, so they run in order and only
   * the last result is kept.
   */
  override fun queries(vararg sqls: String): ListenableFuture<QueryEngine.Result> =
    sqls.fold(Futures.immediateFuture(QueryEngine.Result.EMPTY)) { previous, sql ->
      MoreFutures.transformAsync(previous) { query(sql) }
    }

  private fun failureMessage(e: Throwable): String {
    var cause: Throwable = e
    // Skips wrappers that have no message, stopping at the first cause with one or at the end of
    // the chain.
    while (cause.cause != null && cause.message.isNullOrEmpty()) cause = cause.cause!!
    // An ExecutionException gives its cause's message instead. For example, a message-less wrapper
    // around RuntimeException("no such table") yields "no such table"; with no message at all,
    // toString is used.
    return (if (cause is java.util.concurrent.ExecutionException) cause.cause ?: cause else cause).message ?: cause.toString()
  }
}
