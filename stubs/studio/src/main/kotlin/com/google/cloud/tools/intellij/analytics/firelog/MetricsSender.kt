// Stand-in for Cloud Tools for IntelliJ's firelog MetricsSender (com.google.cloud.tools.intellij.analytics.firelog): a
// destination of usage events; each batch of events goes to it as one ping.
package com.google.cloud.tools.intellij.analytics.firelog

import com.google.gson.Gson
import java.time.Duration
import java.util.Optional

interface MetricsSender {
  /** The sender's name. */
  val id: String

  /** Sends [body]; answers how long to wait before the next ping, or empty when sending failed. */
  fun sendPing(body: ClearcutEventPayload): Optional<Duration>

  companion object {
    /** Reads and writes the events' JSON parts. */
    val GSON: Gson = Gson()
  }
}
