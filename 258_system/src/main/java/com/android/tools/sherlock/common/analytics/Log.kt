@file:JvmName("SherlockAnalyticsLog")

package com.android.tools.sherlock.common.analytics

import com.google.wireless.android.sdk.stats.SherlockEvent
import com.intellij.openapi.diagnostic.Logger

private val LOG = Logger.getInstance("#com.android.tools.sherlock.common.analytics")

/** Records [event]. No usage data leaves the machine: the event goes to the IDE's log. */
fun log(event: SherlockEvent.Builder) {
  LOG.debug("Analytics event: ${event.build().toString().replace('\n', ' ')}")
}

@JvmName("logEvent")
fun SherlockEvent.Builder.log() = log(this)
