package com.android.tools.sherlock.common.system.views.perfetto.trace.info

import com.android.tools.sherlock.common.analytics.SherlockAnalytics
import com.android.tools.sherlock.common.analytics.log
import com.android.tools.sherlock.common.system.perfetto.query.QueryEngine
import com.android.tools.sherlock.common.system.utils.Scheduler
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.SettableFuture
import com.google.wireless.android.sdk.stats.SherlockEvent
import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.Disposable

import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

import org.jetbrains.annotations.TestOnly
import org.jetbrains.annotations.VisibleForTesting

/**
 * Presenter for running SQL queries against loaded perfetto traces.
 *
 * @param qe query engine
 * @param view view
 */
class QueryShellPresenter(
  private val qe: QueryEngine,
  private val view: QueryShellView,
  private val uiExecutor: Executor,
) : Disposable {
  companion object {
    /** Maximum number of history entries kept. */
    @VisibleForTesting
    const val MAX_HISTORY_SIZE = 50

    private const val HISTORY_KEY = "PerfettoTraceQueryHistory"

    /**
     * The last user-entered SQL query text, kept across presenter instances.
     */
    @VisibleForTesting
    var draftQueryText: String? = null

    /**
     * The presenter state captured when the presenter is disposed and restored when the
     * presenter is next constructed.
     */
    @VisibleForTesting
    internal var lastState: State? = null

    /**
     * Saves [query] as the most recent query.
     * Entry is saved in a list of historical queries that is rotated by recency.
     * Empty or whitespace-only [query] are not saved.
     *
     * @param query the query to save.
     */
    @VisibleForTesting
    fun saveToHistory(query: String) {
      val trimmed = query.trim()
      if (trimmed.isEmpty()) {
        return
      }
      val history = loadHistory().toMutableList()
      // A repeated query is moved to the front instead of being added twice.
      history.remove(trimmed)
      history.add(0, trimmed)
      // At most one entry is over the limit here; e.g. 50 entries plus a new one gives 51, and the
      // oldest is dropped.
      if (history.size > MAX_HISTORY_SIZE) {
        history.removeAt(history.size - 1)
      }
      PropertiesComponent.getInstance().setValues(HISTORY_KEY, history.toTypedArray())
    }

    /**
     * Removes [query] from the persisted history if present.
     */
    @VisibleForTesting
    fun removeFromHistory(query: String) {
      val trimmed = query.trim()
      if (trimmed.isEmpty()) {
        return
      }
      val history = loadHistory().toMutableList()
      // Writes only when something was removed.
      if (history.remove(trimmed)) {
        PropertiesComponent.getInstance().setValues(HISTORY_KEY, history.toTypedArray())
      }
    }

    /**
     * Returns the shared persisted query history. May be empty.
     */
    @VisibleForTesting
    fun loadHistory(): List<String> =
      PropertiesComponent.getInstance().getList(HISTORY_KEY) ?: emptyList()

    /**
     * Clears the shared persisted query history. For tests.
     */
    @TestOnly
    fun clearHistory() {
      // Setting null removes the stored key, so loadHistory then returns an empty list.
      PropertiesComponent.getInstance().setList(HISTORY_KEY, null)
    }

    /** Converts a query error into a user-facing message. */
    fun getErrorMessage(error: Throwable, timeoutSeconds: Long): String {
      // Failures read from a completed future come wrapped in ExecutionException, so its cause
      // decides the message; a cancelled future's CancellationException arrives unwrapped.
      val cause = if (error is ExecutionException) error.cause ?: error else error
      return when (cause) {
        is CancellationException -> "Query cancelled"
        is TimeoutException -> "Query timed out after $timeoutSeconds seconds"
        else -> "Query failed: ${cause.message}\n\n${cause.stackTraceToString()}"
      }
    }
  }

  /** Maximum time in seconds to wait for a query to complete before auto-cancelling. */
  var queryTimeoutSeconds: Long = 30

  /** Guards [_state] for atomic state transitions. */
  private val stateLock = Any()

  /** Represents the visual state of the SQL query shell. */
  sealed class State {
    data object Idle : State()
    data class Running(val future: ListenableFuture<QueryEngine.Result>, val startTime: Long) : State()
    data class ShowingResult(
      val result: QueryEngine.Result,
      val durationMs: Long,
      val page: Int = 0,
    ) : State()
    data class ShowingError(val error: Throwable, val durationMs: Long) : State()
  }

  /** Returns the current state under [stateLock]. */
  val state: State
    get() {
      return synchronized(stateLock) { _state }
    }
  private var _state: State = State.Idle

  init {
    val restored = synchronized(stateLock) {
      // Take and clear, so only the next presenter restores the saved state.
      val s = lastState
      lastState = null
      s
    }
    updateState(restored ?: State.Idle)
  }

  private fun updateState(newState: State) {
    updateStateIf({ true }) { newState }
  }

  /**
   * Transitions to [newStateProducer]'s return value if [condition] is satisfied.
   *
   * [condition] and [newStateProducer] are executed under the lock to prevent TOCTOU.
   * This is necessary for operations that can contest for the lock (e.g. [changePage],
   * [runQuery]).
   */
  private fun updateStateIf(condition: (State) -> Boolean, newStateProducer: (State) -> State) {
    synchronized(stateLock) {
      if (condition(_state)) {
        val newState = newStateProducer(_state)
        // Data class equality skips no-op updates, e.g. changePage to the page already shown.
        if (_state != newState) {
          _state = newState
          // The view is notified on uiExecutor, but execute is called under the lock, so the calls
          // are made in the same order as the transitions.
          uiExecutor.execute { view.onStateChanged(newState) }
        }
      }
    }
  }

  /**
   * Runs [sql] and updates the view state.
   *
   * The query has a [queryTimeoutSeconds]-second timeout enforced via [Futures.withTimeout].
   * If the query does not complete within the timeout or is cancelled by the user, the future
   * completes exceptionally with a [TimeoutException] or [CancellationException] respectively.
   *
   * The atomic transition on the public future combined with setting the future on the proxy
   * after the timeout is applied to allow us to correctly handle concurrent triggers (e.g. user
   * cancellation and query completion) by:
   *
   * 1. Updating the [State] to [State.Running].
   * 2. Registering a listener on the proxy future that will update the State when either the
   *    query completes or is cancelled by timeout or cancellation.
   * 3. Only setting [_state] atomically if it's still [State.Running] with the same future.
   *
   * @param sql SQL query to be submitted to the query engine
   */
  fun runQuery(sql: String) {
    val trimmed = sql.trim()
    // Blank SQL leaves the state and history unchanged.
    if (trimmed.isEmpty()) return

    // The future that both the view and updateState hold onto.
    val proxyFuture = SettableFuture.create<QueryEngine.Result>()
    val start = System.currentTimeMillis()

    synchronized(stateLock) {
      // A second query while one runs is ignored, and it is not added to history.
      if (_state is State.Running) {
        return
      }
      // History is saved before the query starts, so failing and cancelled queries are kept too.
      saveToHistory(trimmed)
      val newState = State.Running(future = proxyFuture, startTime = start)
      _state = newState
      uiExecutor.execute { view.onStateChanged(newState) }
    }

    val actualFuture = Futures.withTimeout(
      qe.query(trimmed), queryTimeoutSeconds, TimeUnit.SECONDS, Scheduler.EXECUTOR)

    // Cancelling the proxy also cancels actualFuture, so a cancel made through the Running state
    // reaches the engine query and its timeout.
    proxyFuture.setFuture(actualFuture)

    // Fires exactly once, on success, failure, timeout or cancel.
    proxyFuture.addListener({
      try {
        val result = proxyFuture.get()
        // Measured from before the Running transition, so it includes the wait on the engine and
        // the timeout.
        val duration = System.currentTimeMillis() - start
        logPerfettoSqlQueryExecuted(
          status = SherlockEvent.PerfettoSqlQueryMetadata.PerfettoSqlQueryStatus.PERFETTO_SQL_QUERY_STATUS_SUCCESS,
          durationMs = duration,
          numRows = result.numRows.toLong(),
          numColumns = result.columnNames.size,
        )
        // Only the query that is still the running one may publish its outcome; if the state has
        // moved away from this proxy, the outcome is dropped.
        updateStateIf({ (it as? State.Running)?.future === proxyFuture }) {
          State.ShowingResult(result, duration)
        }
      } catch (e: Exception) {
        val duration = System.currentTimeMillis() - start
        logPerfettoSqlQueryExecuted(
          status = SherlockEvent.PerfettoSqlQueryMetadata.PerfettoSqlQueryStatus.PERFETTO_SQL_QUERY_STATUS_FAILURE,
          durationMs = duration,
          numRows = 0,
          numColumns = 0,
        )
        // Cancellation and timeout also land here, from get(), so they become ShowingError and the
        // view shows them through getErrorMessage.
        updateStateIf({ (it as? State.Running)?.future === proxyFuture }) {
          State.ShowingError(e, duration)
        }
      }
    }, Scheduler.EXECUTOR)
  }

  private fun logPerfettoSqlQueryExecuted(
    status: SherlockEvent.PerfettoSqlQueryMetadata.PerfettoSqlQueryStatus,
    durationMs: Long,
    numRows: Long,
    numColumns: Int,
  ) {
    val metadata = SherlockEvent.PerfettoSqlQueryMetadata.newBuilder()
      .setStatus(status)
      .setQueryExecutionTimeMs(durationMs)
      .setQueryResultNumRows(numRows)
      .setQueryResultNumColumns(numColumns)
      .build()
    log(
      SherlockAnalytics.sherlockEvent(
        SherlockEvent.Type.PERFETTO_SQL_QUERY_EXECUTED,
      ).setPerfettoSqlQueryMetadata(metadata),
    )
  }

  fun cancelQuery() {
    synchronized(stateLock) {
      // With no running query this does nothing; otherwise the listener turns the cancellation
      // into ShowingError.
      val runningState = _state as? State.Running ?: return
      runningState.future.cancel(true)
    }
  }

  /**
   * Transitions to ShowingResult with the given page index if there is a result.
   */
  fun changePage(page: Int) {
    updateStateIf({ it is State.ShowingResult }) {
      (it as State.ShowingResult).copy(page = page)
    }
  }

  override fun dispose() {
    synchronized(stateLock) {
      // A Running state is not carried over, because its listener updates this disposed presenter
      // and never lastState; the next presenter starts Idle instead.
      lastState = if (_state is State.Running) State.Idle else _state
    }
  }
}
