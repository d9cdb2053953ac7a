package com.android.tools.sherlock.common.system.perfetto.models.state

import com.android.tools.sherlock.common.system.utils.Events

/** Whether the VSync lines are drawn over the timeline; only traces with VSync have them. */
class VsyncHighlightsState(private val hasVsyncs: Boolean) {
  interface Listener : Events.Listener {
    fun onVisibilityChanged(visible: Boolean) {}

    /** The highlights were switched on or off (the setting, which shows only where the trace has VSync). */
    fun onShowVsyncHighlightsChanged(show: Boolean) {}
  }

  private val listeners = Events.newListenerCollection(Listener::class.java)

  val hasVsync: Boolean
    get() = hasVsyncs

  var showVsyncHighlights: Boolean = false
    set(value) {
      val visible = value && hasVsyncs
      if (field == visible) return
      field = visible
      listeners.fire().onVisibilityChanged(visible)
      listeners.fire().onShowVsyncHighlightsChanged(visible)
    }

  @JvmName("restoreShowVsyncHighlights")
  fun setShowVsyncHighlights(show: Boolean) {
    showVsyncHighlights = show
  }

  fun addListener(listener: Listener) {
    listeners.addListener(listener)
  }
}
