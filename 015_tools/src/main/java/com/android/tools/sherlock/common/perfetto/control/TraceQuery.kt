package com.android.tools.sherlock.common.perfetto.control

import com.android.tools.sherlock.common.system.perfetto.query.QueryEngine
import com.android.tools.sherlock.common.system.perfetto.query.QueryFailedException
import com.android.tools.sherlock.common.system.utils.Scheduler
import com.google.common.util.concurrent.Futures
import com.intellij.openapi.application.EDT
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.guava.await
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * Runs SQL queries against the trace processor via [qe] on behalf of the trace viewer.
 */
class TraceQuery(
  private val qe: QueryEngine,
  private val isViewerClosed: () -> Boolean,
) {

  /**
   * Runs [sql] and returns the first [maxRows] rows as a string-typed [TraceQueryResult].
   *
   * @throws TraceViewerException if the query fails or times out.
   */
  suspend fun runQuery(sql: String, maxRows: Int): TraceQueryResult {
    val result = query(sql)

    // maxRows must not be negative, or List() throws. With 500 result rows and maxRows 100, rows
    // holds 100 while totalRowCount stays 500.
    val effectiveRows = minOf(result.numRows, maxRows)

    val rows = List(effectiveRows) { rowIndex ->
      List(result.columnNames.size) { colIndex ->
        result.getValue(rowIndex, colIndex)?.toString()
      }
    }

    return TraceQueryResult(result.columnNames, rows, result.numRows)
  }

  /**
   * Executes [sql] against the backing trace file with a timeout.
   *
   * Throws a [TraceViewerException] if the query fails, times out or is cancelled. For other
   * failures, runs [isViewerClosed] to give a designated message if the trace viewer tab has been
   * closed.
   */
  internal suspend fun query(sql: String): QueryEngine.Result {
    // The message at the TimeoutException catch assumes this 60-second limit.
    val query =
      Futures.withTimeout(qe.query(sql), 60, TimeUnit.SECONDS, Scheduler.EXECUTOR)
    try {
      return query.await()!!
    } catch (e: CancellationException) {
      // This rethrows if this coroutine itself was cancelled, so only a cancelled query future
      // becomes a TraceViewerException.
      currentCoroutineContext().ensureActive()
      throw TraceViewerException("The query was cancelled.", e)
    } catch (e: TimeoutException) {
      throw TraceViewerException("The query timed out after 60 seconds.", e)
    } catch (e: QueryFailedException) {
      throw TraceViewerException("The query failed: ${e.error}", e)
    } catch (e: Exception) {
      // isViewerClosed is read on the EDT.
      val tabClosed = withContext(Dispatchers.EDT) { isViewerClosed() }
      val message =
        if (tabClosed) tabClosedMessage(qe.file.name)
        else "The query failed: ${e.message ?: e.javaClass.simpleName}"
      throw TraceViewerException(message, e)
    }
  }
}
