/*
 * Runs debounced slice searches through the trace's query engine and passes the matches to the
 * shared search state. applyQuery cancels any scheduled or running search, bumps a generation
 * counter and schedules a run 500 ms later on the UI thread. Only a run whose generation is still
 * current builds SQL with getSearchQuery and starts the query. Rows come back in timestamp order
 * and become slice targets, while navigate and clear forward to the same search state.
 */
package com.android.tools.sherlock.common.system.views.perfetto.trace

import com.android.tools.sherlock.common.system.perfetto.models.state.PerfettoTraceState
import com.android.tools.sherlock.common.system.perfetto.query.QueryEngine
import com.android.tools.sherlock.common.system.utils.Scheduler
import com.android.tools.sherlock.common.system.views.perfetto.trace.selection.SliceTarget
import com.google.common.util.concurrent.ListenableFuture
import com.intellij.util.application
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * Controller responsible for applying text and regex search queries across track slices.
 */
class SliceSearchController(private val state: PerfettoTraceState) : TraceQueryController {
  private var activeSearchQuery: ListenableFuture<QueryEngine.Result>? = null
  private var pendingSearchFuture: ScheduledFuture<*>? = null
  /**
   * Incremented by every applyQuery and clear; a scheduled run compares its captured value with
   * this to tell whether it has been superseded.
   */
  private var searchGeneration = 0

  override fun applyQuery(query: String, isRegex: Boolean) {
    pendingSearchFuture?.cancel(true)
    activeSearchQuery?.cancel(true)
    val generation = ++searchGeneration

    val trimmedQuery = query.trim()
    if (trimmedQuery.isEmpty()) {
      clear()
      return
    }

    // Waiting 500 ms means rapid typing starts one query. The generation check runs on the UI
    // thread, where the counter is also changed.
    pendingSearchFuture = Scheduler.EXECUTOR.schedule({
      application.invokeLater {
        if (generation == searchGeneration) executeSearchQuery(trimmedQuery, isRegex)
      }
    }, 500, TimeUnit.MILLISECONDS)
  }

  private fun executeSearchQuery(query: String, isRegex: Boolean) {
    activeSearchQuery?.cancel(true)
    val sql = getSearchQuery(query, isRegex)
    val queryFuture = state.qe.query(sql)
    activeSearchQuery = queryFuture

    state.thenOnUiThread(queryFuture) { result ->
      if (queryFuture.isCancelled) return@thenOnUiThread
      val targets = mutableListOf<SliceTarget>()
      result.forEachRow { _, row ->
        val id = row.getLong(0)
        val sourceStr = row.getString(1)
        // Rows tagged 'sched' come from the scheduling table; all other rows are track slices.
        val target = if (sourceStr == "sched") SliceTarget.CpuSchedSlice(id) else SliceTarget.TrackSlice(id)
        targets.add(target)
      }
      state.searchState.updateResults(query, targets)
    }
  }

  private fun getSearchQuery(userQuery: String, isRegex: Boolean): String {
    val escapedRawQuery = userQuery.replace("'", "''")
    val nameCondition: String
    val argCondition: String
    val threadProcessCondition: String

    if (isRegex) {
      val regexPattern = "'${escapedRawQuery}'"
      nameCondition = "name REGEXP $regexPattern"
      argCondition = "string_value REGEXP $regexPattern OR key REGEXP $regexPattern"
      threadProcessCondition = "t.name REGEXP $regexPattern OR p.name REGEXP $regexPattern"
    } else {
      val searchLiteral = escapeSearchQuery(userQuery)
      nameCondition = "name GLOB $searchLiteral"
      argCondition = "string_value GLOB $searchLiteral OR key GLOB $searchLiteral"
      threadProcessCondition = "t.name GLOB $searchLiteral OR p.name GLOB $searchLiteral"
    }

    // UNION collapses duplicate name and argument hits on the same slice, while UNION ALL appends
    // the scheduling rows. A query that casts to a nonzero integer also matches a slice by id.
    return """
      SELECT s.id, s.source
      FROM (
        SELECT id, ts, 'slice' AS source
        FROM slice
        WHERE $nameCondition
          OR (
            0 != CAST('$escapedRawQuery' AS INT) AND
            id = CAST('$escapedRawQuery' AS INT)
          )
        UNION
        SELECT slice_id AS id, ts, 'slice' AS source
        FROM slice
        JOIN args USING(arg_set_id)
        WHERE $argCondition

        UNION ALL

        SELECT sch.id AS id, sch.ts, 'sched' AS source
        FROM sched sch
        JOIN thread t USING (utid)
        LEFT JOIN process p USING (upid)
        WHERE $threadProcessCondition
      ) s
      ORDER BY s.ts ASC
    """.trimIndent()
  }

  // Builds a quoted, case-insensitive GLOB literal that matches the text anywhere in a value.
  private fun escapeSearchQuery(s: String): String {
    // Quotes are doubled and '[' becomes '[[]' before letters are wrapped, and '?' and '*' are
    // bracketed last, so the added brackets are never escaped twice; for example a*b becomes
    // '*[aA][*][bB]*'.
    return "'*" + s
      .replace("'", "''")
      .replace("[", "[[]")
      .map {
        if (it in 'a'..'z' || it in 'A'..'Z') {
          "[" + it.lowercaseChar() + it.uppercaseChar() + "]"
        } else {
          it
        }
      }
      .joinToString("")
      .replace("?", "[?]")
      .replace("*", "[*]") + "*'"
  }

  override fun navigate(isNext: Boolean) {
    state.searchState.navigate(isNext)
  }

  override fun clear() {
    pendingSearchFuture?.cancel(true)
    activeSearchQuery?.cancel(true)
    // Bumping the generation stops a scheduled run that got past cancellation from starting a
    // query.
    searchGeneration++
    state.searchState.clear()
  }
}
