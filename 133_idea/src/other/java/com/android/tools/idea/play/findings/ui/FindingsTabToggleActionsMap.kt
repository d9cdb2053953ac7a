/*
 * A Boolean flow built over a flow of selection sets. Each set becomes true or false depending on
 * whether it contains target, and equal results are not deduplicated.
 */
package com.android.tools.idea.play.findings.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class FindingsTabToggleActionsMap(private val flow: Flow<Set<Any>>,
                                          private val target: Any?) : Flow<Boolean> {

  override suspend fun collect(collector: FlowCollector<Boolean>) {
    flow.collect(
      FindingsTabToggleActionsMapCollector(
        collector,
        target
      )
    )
  }
}
