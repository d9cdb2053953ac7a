/*
 * Lets setShowRawTimeline on one bound PerfettoTraceState be passed where a (Boolean) -> Unit
 * callback is needed.
 */
package com.android.tools.sherlock.common.system.views.perfetto.trace

import com.android.tools.sherlock.common.system.perfetto.models.state.PerfettoTraceState
import kotlin.jvm.internal.AdaptedFunctionReference

// Bound reference to PerfettoTraceState.setShowRawTimeline(), adapted to return Unit.
private class ShowRawTimelineFunction(target: Any?) :
  AdaptedFunctionReference(1, target, PerfettoTraceState::class.java, "setShowRawTimeline", "setShowRawTimeline(Z)Z", 8),
  (Boolean) -> Unit {

  /**
   * The Boolean that setShowRawTimeline returns is dropped; a non-PerfettoTraceState receiver
   * throws ClassCastException.
   */
  override fun invoke(value: Boolean) {
    (receiver as PerfettoTraceState).setShowRawTimeline(value)
  }
}
