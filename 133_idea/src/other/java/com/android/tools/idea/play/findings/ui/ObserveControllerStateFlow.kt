/*
 * Acts as a map over findings states: collecting it collects the source and emits each state's
 * package name, repeats included.
 */
package com.android.tools.idea.play.findings.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ObserveControllerStateFlow(private val source: Flow<FindingsState>) : Flow<String?> {
  override suspend fun collect(collector: FlowCollector<String?>) {
    source.collect(ObserveControllerStateCollector(collector))
  }
}
