// Stand-in for the profiler's com.android.tools.profilers.ProfilerClient: its transport client answers the current time
// of the stream, here this machine's monotonic clock.
package com.android.tools.profilers

import com.android.tools.profiler.proto.Transport

class ProfilerClient(val channelName: String) {
  val transportClient = TransportClient()

  class TransportClient {
    fun getCurrentTime(request: Transport.TimeRequest) = Transport.TimeResponse(System.nanoTime())
  }
}
