/*
 * Turns each findings state into a pair of its package name and current findings load state, and
 * emits that pair downstream, one per state.
 */
package com.android.tools.idea.play.findings.ui

import com.android.tools.idea.findings.model.AppFinding
import com.android.tools.idea.insights.LoadingState
import kotlinx.coroutines.flow.FlowCollector

internal class SpecialPairCollector(
  private val collector: FlowCollector<Pair<String?, LoadingState<List<AppFinding>>>>
) : FlowCollector<FindingsState> {
  override suspend fun emit(value: FindingsState) {
    collector.emit(value.packageName to value.currentFindings)
  }
}
