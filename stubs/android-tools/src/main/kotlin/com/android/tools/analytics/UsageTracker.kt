// Stand-in for the Android tools' com.android.tools.analytics.UsageTracker: events are kept in memory, never sent.
package com.android.tools.analytics

import com.google.wireless.android.sdk.stats.AndroidStudioEvent
import java.util.concurrent.CopyOnWriteArrayList

object UsageTracker {
  /** The events logged since the last [deinitialize]. */
  val loggedEvents = CopyOnWriteArrayList<AndroidStudioEvent>()

  @JvmStatic
  fun log(event: AndroidStudioEvent.Builder) {
    loggedEvents += event.build()
  }

  @JvmStatic
  fun deinitialize() {
    loggedEvents.clear()
  }
}
