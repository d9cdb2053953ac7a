/*
 * A collector that turns each selection set into a single Boolean, true when target is in the set,
 * and passes it downstream.
 */
package com.android.tools.idea.play.findings.ui

import kotlinx.coroutines.flow.FlowCollector

private class FindingsTabToggleActionsMapCollector(private val collector: FlowCollector<Boolean>,
                                                   private val target: Any?) : FlowCollector<Set<Any?>> {

  override suspend fun emit(value: Set<Any?>) {
    collector.emit(value.contains(target))
  }
}
