// Stand-in for the IDE's App Quality Insights com.android.tools.idea.insights.ui.Timestamp: when the data was last
// refreshed, and whether it came from the network.
package com.android.tools.idea.insights.ui

import java.time.Instant

data class Timestamp(val time: Instant?, val state: TimestampState) {
  companion object {
    val UNINITIALIZED = Timestamp(null, TimestampState.UNAVAILABLE)
  }
}
