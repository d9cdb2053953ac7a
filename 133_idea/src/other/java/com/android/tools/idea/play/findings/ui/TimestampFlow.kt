/*
 * Exposes package and findings pairs as a flow of display timestamps; every collect call wraps the
 * downstream collector in a new TimestampCollector sharing this flow's clock.
 */
package com.android.tools.idea.play.findings.ui

import com.android.tools.idea.findings.model.AppFinding
import com.android.tools.idea.insights.LoadingState
import com.android.tools.idea.insights.ui.Timestamp
import java.time.Clock
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class TimestampFlow(
  private val source: Flow<Pair<String?, LoadingState<List<AppFinding>>>>,
  private val clock: Clock,
) : Flow<Timestamp> {
  override suspend fun collect(collector: FlowCollector<Timestamp>) {
    source.collect(TimestampCollector(collector, clock))
  }
}
