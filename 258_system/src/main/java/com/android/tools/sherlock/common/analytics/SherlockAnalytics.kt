package com.android.tools.sherlock.common.analytics

import com.google.wireless.android.sdk.stats.SherlockEvent

/** Makes the trace viewer's analytics events. */
object SherlockAnalytics {
  /** A new event of [type], for the caller to add its metadata to and [log]. */
  fun sherlockEvent(type: SherlockEvent.Type): SherlockEvent.Builder = SherlockEvent.newBuilder().setType(type)
}
