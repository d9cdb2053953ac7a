/*
 * Lets PerfettoTraceState.notifyDirectViewChange be passed as a no-argument function bound to one
 * target state.
 */
package com.android.tools.sherlock.common.system.perfetto.models.state

import kotlin.jvm.internal.FunctionReferenceImpl

// Bound reference to PerfettoTraceState.notifyDirectViewChange().
private class NotifyDirectViewChangeFunction(target: Any?) :
  FunctionReferenceImpl(0, target, PerfettoTraceState::class.java, "notifyDirectViewChange", "notifyDirectViewChange()V", 0),
  () -> Unit {

  /**
   * The receiver is cast unchecked; a target that is not a PerfettoTraceState throws
   * ClassCastException.
   */
  fun invokeNotifyDirectViewChange() {
    (this.receiver as PerfettoTraceState).notifyDirectViewChange()
  }

  override fun invoke() {
    invokeNotifyDirectViewChange()
  }
}
