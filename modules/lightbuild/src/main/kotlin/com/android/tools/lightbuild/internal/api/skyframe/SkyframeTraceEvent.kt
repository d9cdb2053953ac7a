package com.android.tools.lightbuild.internal.api.skyframe

import com.google.devtools.build.lib.events.ExtendedEventHandler
import com.google.devtools.build.skyframe.SkyKey

/** Trace of one key's evaluation, posted by the functions to the evaluation listener. */
sealed class SkyframeTraceEvent : ExtendedEventHandler.Postable {
  abstract val key: SkyKey

  data class Requested(override val key: SkyKey) : SkyframeTraceEvent()

  data class Executing(override val key: SkyKey, val description: String) : SkyframeTraceEvent()

  data class Computed(override val key: SkyKey, val elapsedMs: Long, val summary: String) : SkyframeTraceEvent()
}
