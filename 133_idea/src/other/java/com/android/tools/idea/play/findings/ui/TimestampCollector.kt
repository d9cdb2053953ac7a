/*
 * Emits exactly one timestamp for each package and findings pair it receives, suspending until the
 * downstream collector accepts it.
 */
package com.android.tools.idea.play.findings.ui

import com.android.tools.idea.findings.model.AppFinding
import com.android.tools.idea.insights.LoadingState
import com.android.tools.idea.insights.ui.Timestamp
import com.android.tools.idea.insights.ui.TimestampState
import java.time.Clock
import kotlinx.coroutines.flow.FlowCollector

/** Maps the selected package and its findings load state to the timestamp to display. */
internal class TimestampCollector(
  private val collector: FlowCollector<Timestamp>,
  private val clock: Clock,
) : FlowCollector<Pair<String?, LoadingState<List<AppFinding>>>> {
  override suspend fun emit(value: Pair<String?, LoadingState<List<AppFinding>>>) {
    val (packageName, findings) = value
    // Branch order matters: a null package yields UNINITIALIZED even while findings are loading or
    // done.
    val t =
      when {
        packageName == null -> Timestamp.UNINITIALIZED
        findings is LoadingState.Loading ->
          Timestamp(null, TimestampState.UNAVAILABLE)
        // Reads the clock at emit time, so each Done state is stamped with when it reached this
        // collector.
        findings is LoadingState.Done ->
          Timestamp(clock.instant(), TimestampState.ONLINE)
        else -> throw NoWhenBranchMatchedException()
      }
    collector.emit(t)
  }
}
