/*
 * Exposes a findings state flow as a flow of package name and findings pairs; each collect call
 * collects the source anew through a fresh SpecialPairCollector.
 */
package com.android.tools.idea.play.findings.ui

import com.android.tools.idea.findings.model.AppFinding
import com.android.tools.idea.insights.LoadingState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SpecialPairFlow(private val source: Flow<FindingsState>) :
  Flow<Pair<String?, LoadingState<List<AppFinding>>>> {
  override suspend fun collect(
    collector: FlowCollector<Pair<String?, LoadingState<List<AppFinding>>>>
  ) {
    source.collect(SpecialPairCollector(collector))
  }
}
