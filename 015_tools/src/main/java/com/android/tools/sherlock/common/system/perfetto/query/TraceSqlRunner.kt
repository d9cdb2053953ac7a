package com.android.tools.sherlock.common.system.perfetto.query

import com.android.tools.sherlock.common.system.perfetto.models.state.PerfettoTraceState
import com.android.tools.sherlock.common.system.perfetto.models.state.SqlQueryResultTabState
import com.android.tools.sherlock.common.system.utils.Scheduler
import com.android.tools.sherlock.common.system.views.perfetto.trace.info.QueryShellPresenter
import com.google.common.util.concurrent.FutureCallback
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.MoreExecutors
import java.util.concurrent.TimeUnit

/**
 * Runs SQL typed outside the query shell (the omnibox) on the trace: with the shell's timeout, kept in the query
 * history, and each result added to [state]'s SQL result tabs.
 */
class TraceSqlRunner(private val qe: QueryEngine, private val state: PerfettoTraceState?) {
  private var running: ListenableFuture<QueryEngine.Result>? = null

  /**
   * Runs [sql]; [onSuccess] gets the result and the time it took in milliseconds, [onError] the failure and the
   * time, and [onSettle] runs after either. Null (nothing run) for blank SQL.
   */
  fun runQuery(
    sql: String,
    onSuccess: (QueryEngine.Result, Long) -> Unit,
    onError: (Throwable, Long) -> Unit,
    onSettle: () -> Unit = {},
  ): ListenableFuture<QueryEngine.Result>? {
    val trimmed = sql.trim()
    if (trimmed.isEmpty()) return null
    running?.cancel(true)
    PerfettoSqlHistory.save(trimmed)
    val start = System.currentTimeMillis()
    val future = Futures.withTimeout(qe.query(trimmed), TIMEOUT_SECONDS, TimeUnit.SECONDS, Scheduler.EXECUTOR)
    running = future
    Futures.addCallback(future, object : FutureCallback<QueryEngine.Result> {
      override fun onSuccess(result: QueryEngine.Result) {
        state?.let {
          val title = it.generateNextSqlResultTitle()
          it.addOrUpdateSqlResultTab(SqlQueryResultTabState(title, title, trimmed, result))
        }
        onSuccess(result, System.currentTimeMillis() - start)
        onSettle()
      }

      override fun onFailure(t: Throwable) {
        onError(t, System.currentTimeMillis() - start)
        onSettle()
      }
    }, MoreExecutors.directExecutor())
    return future
  }

  /** Stops the query still running. */
  fun dispose() {
    running?.cancel(true)
  }

  companion object {
    const val TIMEOUT_SECONDS = 30L

    fun getErrorMessage(error: Throwable, timeoutSeconds: Long): String = QueryShellPresenter.getErrorMessage(error, timeoutSeconds)
  }
}
