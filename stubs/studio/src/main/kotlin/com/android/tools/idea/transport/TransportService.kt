// Stand-in for the IDE's com.android.tools.idea.transport.TransportService: names the profiler transport channel.
package com.android.tools.idea.transport

object TransportService {
  @JvmStatic val channelName: String = "TransportService"
}
