/*
 * Forwards only the package name of each findings state to the wrapped collector.
 */
package com.android.tools.idea.play.findings.ui

import kotlinx.coroutines.flow.FlowCollector

internal class ObserveControllerStateCollector(private val collector: FlowCollector<String?>) :
  FlowCollector<FindingsState> {
  override suspend fun emit(value: FindingsState) {
    collector.emit(value.packageName)
  }
}
